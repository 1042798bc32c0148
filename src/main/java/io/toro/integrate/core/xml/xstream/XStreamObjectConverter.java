/*
 * Converts objects to and from XML or JSON using XStream alone: one instance handles XML, and a
 * second, driven by Jettison, handles JSON. Before each conversion, the class involved is
 * permitted and its annotations are processed on both instances, once per class until clearCaches
 * empties the record. Reading does not fill a given instance: XStream creates whatever root type
 * the document names, and the result is cast unchecked to T.
 */
package io.toro.integrate.core.xml.xstream;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.json.JettisonMappedXmlDriver;
import com.thoughtworks.xstream.security.TypePermission;

import groovy.lang.GroovyClassLoader;

import io.toro.integrate.core.classloader.ESBPackageClassLoader;

import io.toro.integrate.core.xml.XMLObjectConverter;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;

public class XStreamObjectConverter extends XMLObjectConverter
{
    /** The classes of packages' own code and jars, which may stand anywhere in the XML of a type asked for. */
    static final TypePermission PACKAGE_TYPES = type -> type != null
            && (type.getClassLoader () instanceof GroovyClassLoader || type.getClassLoader () instanceof ESBPackageClassLoader);

    /**
     * Both instances are prepared together in annotateClass, so XML and JSON accept the same types
     * and aliases.
     */
    private XStream xstream, jsonXStream;
    private Set<Class> annotatedClasses = new HashSet<> ();

    public XStreamObjectConverter ()
    {
        xstream = new XStream ();
        xstream.addPermission (PACKAGE_TYPES);
        xstream.ignoreUnknownElements ("document-types");
        // The JSON instance gets the package permission but not the document-types rule, so
        // unknown elements still fail JSON reads.
        jsonXStream = new XStream (new JettisonMappedXmlDriver ());
        jsonXStream.addPermission (PACKAGE_TYPES);
    }

    private void annotateClass (Class clazz)
    {
        if (!annotatedClasses.contains (clazz))
        {
            // Only the asked-for types and packages' classes are read, beside XStream's own safe
            // defaults.
            xstream.allowTypeHierarchy (clazz);
            jsonXStream.allowTypeHierarchy (clazz);
            xstream.processAnnotations (clazz);
            jsonXStream.processAnnotations (clazz);
            annotatedClasses.add (clazz);
        }
    }

    @Override
    public <T> T from (Type type, String xml, Class<T> clazz)
    {
        // Here clazz only decides which type is permitted and annotated. A document naming another
        // permitted root type still returns that type, and a mismatch shows up as
        // ClassCastException where the caller assigns the result.
        annotateClass (clazz);
        // Any type other than XML goes to the Jettison instance, not only JSON.
        if (type == Type.XML)
            return (T)xstream.fromXML (xml);
        else
            return (T)jsonXStream.fromXML (xml);
    }

    @Override
    public <T> T from (Type type, Reader reader, Class<T> clazz)
    {
        annotateClass (clazz);
        if (type == Type.XML)
            return (T)xstream.fromXML (reader);
        else
            return (T)jsonXStream.fromXML (reader);
    }

    @Override
    public <T> T from (Type type, InputStream input, Class<T> clazz)
    {
        annotateClass (clazz);
        if (type == Type.XML)
            return (T)xstream.fromXML (input);
        else
            return (T)jsonXStream.fromXML (input);
    }

    @Override
    public <T> T from (Type type, URL url, Class<T> clazz)
    {
        annotateClass (clazz);
        if (type == Type.XML)
            return (T)xstream.fromXML (url);
        else
            return (T)jsonXStream.fromXML (url);
    }

    @Override
    public <T> T from (Type type, File file, Class<T> clazz)
    {
        annotateClass (clazz);
        if (type == Type.XML)
            return (T)xstream.fromXML (file);
        else
            return (T)jsonXStream.fromXML (file);
    }

    @Override
    public String to (Type type, Object obj)
    {
        // A null obj throws NullPointerException here, and the exception is not wrapped.
        annotateClass (obj.getClass ());
        if (type == Type.XML)
            return xstream.toXML (obj);
        else
            return jsonXStream.toXML (obj);
    }

    @Override
    public void to (Type type, Object obj, Writer out)
    {
        annotateClass (obj.getClass ());
        if (type == Type.XML)
            xstream.toXML (obj, out);
        else
            jsonXStream.toXML (obj, out);
    }

    @Override
    public void to (Type type, Object obj, OutputStream out)
    {
        annotateClass (obj.getClass ());
        if (type == Type.XML)
            xstream.toXML (obj, out);
        else
            jsonXStream.toXML (obj, out);
    }

    @Override
    public void clearCaches ()
    {
        // Only the record is cleared. Permissions and processed annotations stay on both
        // instances, so the next call simply processes the annotations again.
        annotatedClasses.clear ();
    }
}
