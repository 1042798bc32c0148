/*
 * Converts objects to and from XML or JSON by choosing one of three engines on each call: Jackson
 * for JSON, JAXB for XML classes marked @XmlRootElement but not @XStreamAlias, and XStream for
 * every other XML class. Each from/to overload repeats this three-way choice and wraps any failure
 * in ToroException. JAXB marshallers and unmarshallers, and the set of classes XStream has been
 * prepared for, are kept per class and reused unless the cache property is "false"; clearCaches
 * empties all three. Pretty printing is read on every Jackson call but only when a JAXB marshaller
 * is built.
 */
package io.toro.integrate.core.xml.xstream;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.io.json.JettisonMappedXmlDriver;
import com.thoughtworks.xstream.mapper.CachingMapper;
import com.thoughtworks.xstream.mapper.Mapper;

import io.toro.integrate.core.exception.ToroException;
import io.toro.integrate.core.jackson.ESBJacksonProvider;
import io.toro.integrate.core.util.ESBLogger;
import io.toro.integrate.core.util.PropertiesManager;
import io.toro.integrate.core.xml.XMLObjectConverter;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.io.IOUtils;
import org.codehaus.jettison.mapped.Configuration;

public class JaxbXstreamJacksonObjectConverter extends XMLObjectConverter 
{
    /**
     * Indented output is used only when this property is exactly "true"; any other value, or no
     * value, gives compact output.
     */
    public static final String PRETTY_PRINT = "marshaller.pretty.print";
    /**
     * Per-class caching is turned off only when this property is exactly "false"; if it is unset,
     * caching stays on.
     */
    private static final String CACHE_MARSHALLER = "marshaller.cache.marshallers";
    /**
     * Classes whose XStream annotations and type permissions have already been applied to xstream.
     */
    private Set<Class> annotatedClasses = new HashSet<> ();
    protected final ESBLogger logger = new ESBLogger (getClass ());
    /**
     * Keyed by class, filled lazily by getMarshaller and getUnmarshaller, and emptied by
     * clearCaches.
     */
    private Map<Class, Marshaller> marshallers = null;
    private Map<Class, Unmarshaller> unmarshallers = null;

    private XStream xstream;
    private ObjectMapper objectMapper;

    public JaxbXstreamJacksonObjectConverter ()
    {
        marshallers = new HashMap<>();
        unmarshallers = new HashMap<>();
        xstream = new XStream ();
        // XStream rejects types that are not listed. Package classes are let through here, and
        // each requested class is added later in annotateClass.
        xstream.addPermission (XStreamObjectConverter.PACKAGE_TYPES);
        xstream.registerConverter (new MapEntryConverter ());
        // Unknown elements whose names match this pattern are skipped instead of failing the read.
        xstream.ignoreUnknownElements ("document-types");
        objectMapper = ESBJacksonProvider.getMapper ();
    }

    private void annotateClass (Class clazz)
    {
        // With caching on, each class is prepared once. With caching off, annotations are
        // processed again on every call, but the type permission is added only the first time,
        // because the set still records the class.
        if(!"false".equals (PropertiesManager.getProperty (CACHE_MARSHALLER))) {
            if (!annotatedClasses.contains (clazz))
            {
                // Only the asked-for types and packages' classes are read, beside XStream's own
                // safe defaults.
                xstream.allowTypeHierarchy (clazz);
                xstream.processAnnotations (clazz);
                annotatedClasses.add (clazz);
            }
        } else {
            if (annotatedClasses.add (clazz))
                xstream.allowTypeHierarchy (clazz);
            xstream.processAnnotations (clazz);
        }
    }

    private Marshaller getMarshaller (Class clazz) throws JAXBException
    {
        if(!"false".equals (PropertiesManager.getProperty (CACHE_MARSHALLER))) {
            Marshaller marshaller = marshallers.get (clazz);
            if (marshaller == null)
            {
                // A JAXBContext is built for just this class, which is the step the cache saves on
                // later calls.
                JAXBContext jaxbContext = JAXBContext.newInstance (clazz);
                marshaller = jaxbContext.createMarshaller ();
                // The formatting flag is fixed into the marshaller when it is created, so a later
                // change to PRETTY_PRINT does not reach a cached marshaller until clearCaches.
                if("true".equals(PropertiesManager.getProperty(PRETTY_PRINT)))
                {
                    marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
                }
                marshallers.put (clazz, marshaller);
            }
            return marshaller;
        } else {
            // Caching off: a new context and marshaller are built on every call, so PRETTY_PRINT
            // is honoured each time.
            JAXBContext jaxbContext = JAXBContext.newInstance (clazz);
            Marshaller marshaller = jaxbContext.createMarshaller ();
            if("true".equals(PropertiesManager.getProperty(PRETTY_PRINT)))
            {
                marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
            }
            return marshaller;
        }
    }

    private Unmarshaller getUnmarshaller (Class clazz) throws JAXBException
    {
        if(!"false".equals (PropertiesManager.getProperty (CACHE_MARSHALLER))) {
            Unmarshaller unmarshaller = unmarshallers.get (clazz);
            if (unmarshaller == null)
            {
                // Unmarshallers get no formatting setting but follow the same per-class caching
                // rule.
                JAXBContext jaxbContext = JAXBContext.newInstance (clazz);
                unmarshaller = jaxbContext.createUnmarshaller ();
                unmarshallers.put (clazz, unmarshaller);
            }
            return unmarshaller;
        } else {
            JAXBContext jaxbContext = JAXBContext.newInstance (clazz);
            return jaxbContext.createUnmarshaller ();
        }
    }

    @Override
    public <T> T from (Type type, String xml, Class<T> clazz)
            throws ToroException
    {
        try
        {
            // JSON ignores both annotations and is read by Jackson straight into clazz.
            if (type == Type.JSON)
                return objectMapper.readValue(xml, clazz);
            else
            if(clazz.isAnnotationPresent (XmlRootElement.class) && !clazz.isAnnotationPresent (XStreamAlias.class)) {
                // A class carrying both annotations goes to XStream, so @XStreamAlias takes
                // precedence over @XmlRootElement.
                return (T) getUnmarshaller(clazz).unmarshal(new StringReader(xml));
            }else {
                annotateClass(clazz);
                // XStream fills this new instance instead of creating its own root, so clazz needs
                // an accessible no-argument constructor; without one the call ends in
                // ToroException.
                T o = clazz.newInstance();
                return (T) xstream.fromXML(xml, o);
            }

        }
        catch (Exception ex)
        {
            throw new ToroException (ex);
        }
    }

    @Override
    public <T> T from (Type type, Reader reader, Class<T> clazz)
            throws ToroException
    {
        try
        {
            if (type == Type.JSON)
                return objectMapper.readValue(reader, clazz);
            else
            if(clazz.isAnnotationPresent (XmlRootElement.class) && !clazz.isAnnotationPresent (XStreamAlias.class))
                return (T) getUnmarshaller(clazz).unmarshal(reader);
            else {
                annotateClass(clazz);
                T o = clazz.newInstance();
                return (T) xstream.fromXML(reader, o);
            }
        }
        catch (Exception ex)
        {
            throw new ToroException (ex);
        }
    }

    @Override
    public <T> T from (Type type, InputStream input, Class<T> clazz)
            throws ToroException
    {
        try
        {
            if (type == Type.JSON)
                return objectMapper.readValue(input, clazz);
            else
            if(clazz.isAnnotationPresent (XmlRootElement.class) && !clazz.isAnnotationPresent (XStreamAlias.class))
                return (T) getUnmarshaller(clazz).unmarshal(input);
            else {
                annotateClass(clazz);
                T o = clazz.newInstance();
                return (T) xstream.fromXML(input, o);
            }
        }
        catch (Exception ex)
        {
            throw new ToroException (ex);
        }
        finally
        {
            // Only this overload closes its source, and it does so even when the read fails; the
            // Reader overload leaves closing to the caller.
            IOUtils.closeQuietly (input);
        }
    }

    @Override
    public <T> T from (Type type, URL url, Class<T> clazz)
            throws ToroException
    {
        try
        {
            if (type == Type.JSON)
                return objectMapper.readValue(url, clazz);
            else
            if(clazz.isAnnotationPresent (XmlRootElement.class) && !clazz.isAnnotationPresent (XStreamAlias.class))
                return (T) getUnmarshaller(clazz).unmarshal(url);
            else {
                annotateClass(clazz);
                T o = clazz.newInstance();
                return (T) xstream.fromXML(url, o);
            }
        }
        catch (Exception ex)
        {
            throw new ToroException (ex);
        }
    }

    @Override
    public <T> T from (Type type, File file, Class<T> clazz) throws ToroException
    {
        try
        {
            if (type == Type.JSON)
                return objectMapper.readValue(file, clazz);
            else
            if(clazz.isAnnotationPresent (XmlRootElement.class) && !clazz.isAnnotationPresent (XStreamAlias.class))
                return (T) getUnmarshaller(clazz).unmarshal(file);
            else {
                annotateClass(clazz);
                T o = clazz.newInstance();
                return (T) xstream.fromXML(file, o);
            }
        }
        catch (Exception ex)
        {
            throw new ToroException (ex);
        }
    }

    @Override
    public String to (Type type, Object obj)
            throws ToroException
    {
        try
        {
            // Only this overload falls back through jsonFailSafeParser. The Writer and
            // OutputStream overloads call Jackson directly, so their Jackson failures become
            // ToroException.
            if (type == Type.JSON)
            {
                //A bare Object has no properties to serialize, so an empty string is written in its place.
                if (obj != null && obj.getClass ().equals (Object.class))
                    return jsonFailSafeParser("");
                else
                    return jsonFailSafeParser(obj);
            }
            else
            {
                // A null obj reaches this branch only for XML, where it fails at getClass and
                // surfaces as ToroException.
                if(obj.getClass ().isAnnotationPresent (XmlRootElement.class) && !obj.getClass ().isAnnotationPresent (XStreamAlias.class)) {
                    StringWriter sw = new StringWriter ();
                    this.getMarshaller (obj.getClass ()).marshal (obj, sw);
                    sw.close ();
                    return sw.toString ();
                } else {
                    annotateClass(obj.getClass());
                    return xstream.toXML(obj);
                }
            }
        }
        catch (Exception ex)
        {
            throw new ToroException (ex);
        }
    }

    @Override
    public void to (Type type, Object obj, Writer out)
            throws ToroException
    {
        try
        {
            if (type == Type.JSON) {
                // PRETTY_PRINT is read again on every call, so a change to the property applies to
                // JSON output at once.
                if("true".equals(PropertiesManager.getProperty(PRETTY_PRINT))) {
                    objectMapper.writerWithDefaultPrettyPrinter().writeValue(out, obj);
                }else {
                    objectMapper.writer().writeValue(out, obj);
                }
            } else if(obj.getClass ().isAnnotationPresent(XmlRootElement.class)  && !obj.getClass ().isAnnotationPresent (XStreamAlias.class))
                this.getMarshaller(obj.getClass()).marshal(obj, out);
            else {
                annotateClass(obj.getClass());
                xstream.toXML(obj, out);
            }
        }
        catch (Exception ex)
        {
            throw new ToroException (ex);
        }
    }

    @Override
    public void to (Type type, Object obj, OutputStream out)
            throws ToroException
    {
        try
        {
            if (type == Type.JSON)  {
                if("true".equals(PropertiesManager.getProperty(PRETTY_PRINT))) {
                    objectMapper.writerWithDefaultPrettyPrinter().writeValue(out, obj);
                }else {
                    objectMapper.writer().writeValue(out, obj);
                }
            } else if(obj.getClass ().isAnnotationPresent(XmlRootElement.class)  && !obj.getClass ().isAnnotationPresent (XStreamAlias.class))
                this.getMarshaller(obj.getClass()).marshal(obj, out);
            else {
                annotateClass(obj.getClass());
                xstream.toXML(obj, out);
            }
        }
        catch (Exception ex)
        {
            throw new ToroException (ex);
        }
    }

    //Falls back to XStream's Jettison JSON writer when Jackson cannot serialize the object.
    private String jsonFailSafeParser (Object obj)
    {
        try
        {
            if("true".equals(PropertiesManager.getProperty(PRETTY_PRINT)))
                return objectMapper.writerWithDefaultPrettyPrinter().writeValueAsString(obj);
            else
                return objectMapper.writer().writeValueAsString(obj);
        }
        catch (Exception ex)
        {
            // The fallback uses the shared xstream with only the annotations processed so far,
            // because annotateClass is not called here. An error from it is not caught in this
            // method and becomes ToroException in the caller.
            StringWriter buffer = new StringWriter ();
            xstream.marshal (obj, new JettisonMappedXmlDriver (new Configuration (), false).createWriter (buffer));
            return buffer.toString ();
        }
    }

    @Override
    public void clearCaches ()
    {
        logger.debugIfEnabled ("Clearing all conversion caches");
        // Only a CachingMapper can be flushed. Otherwise a message is printed to stderr, and the
        // remaining caches are still cleared.
        Mapper m = xstream.getMapper ();
        if (m instanceof CachingMapper)
            ((CachingMapper)m).flushCache ();
        else
            System.err.println ("XStream caches could not be flushed");

        marshallers.clear();
        unmarshallers.clear();
        // Once the set is cleared, the next use processes annotations again, but type permissions
        // already added to xstream stay in force.
        annotatedClasses.clear();
    }
}
