/*
 * Exposes JSON and XML marshalling as static methods, each of which delegates to one
 * XMLObjectConverter held in a static field. Spring builds the instance through the
 * package-private autowired constructor, which copies the injected converter into that field.
 * Every static method reads the field afterwards, so a call made before that construction finds it
 * null. asJSON and asXML turn an object into text. The fromXML and fromJSON overloads read a
 * String, File, InputStream, Reader or URL into an instance of the requested class, and converter
 * failures reach callers as the ToroException each method declares.
 */
package io.toro.integrate;

import io.toro.gloop.annotation.GloopComment;
import io.toro.gloop.annotation.GloopParameter;
import io.toro.integrate.core.exception.ToroException;
import io.toro.integrate.core.xml.XMLObjectConverter;

import java.io.File;
import java.io.InputStream;
import java.io.Reader;
import java.net.URL;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Marshalling utility methods
 */
public final class MarshallerMethods {

    /**
     * Shared by all the static methods and written only by the constructor, so a second
     * construction replaces the converter that every later call uses.
     */
    private static XMLObjectConverter objectConverter;
    
    @Autowired
    MarshallerMethods(XMLObjectConverter xmlObjectConverter){
        // Assigning the constructor argument to a static field is what lets the static methods
        // reach the injected bean; the instance itself keeps no state.
        MarshallerMethods.objectConverter = xmlObjectConverter;
    }

    @GloopParameter("Pretty printed JSON string.")
    @GloopComment("<p>Use the ESB pre-configured Jackson/JAXB marshaller to convert an object to a json string </p>\n" +
            "<p><b>Example usage:</b></p>\n" +
            "<pre>\n" +
            "     Dummy dummy = new Dummy( firstname: 'John', lastname: 'Doe' )\n" +
            "     def json = dummy.asJSON()\n" +
            "</pre>")
    public static String asJSON(@GloopParameter("The object to be marshalled as JSON string.") Object o) throws ToroException{
        // The output format, including the pretty printing the annotation promises, is decided
        // entirely by the converter's toJSON.
        return objectConverter.toJSON(o);
    }

    @GloopParameter("Pretty printed XML string.")
    @GloopComment("<p>Use the ESB pre-configured Jackson/JAXB marshaller to convert an object to a json string</p>\n" +
            "<p><b>Example usage:</b></p>\n" +
            "<pre>\n" +
            "     Dummy dummy = new Dummy( firstname: 'John', lastname: 'Doe' )\n" +
            "     def xml = dummy.asXML()\n" +
            "</pre>")
    public static String asXML(@GloopParameter("The object to be marshalled as XML") Object o) throws ToroException{
        // Follows the same path as asJSON but goes through the converter's toXML, so the XML
        // mapping rules live in the converter and not here.
        return objectConverter.toXML(o);
    }

    @GloopParameter("The class specified as the return type.")
    @GloopComment("<p>Convert an XML string to the specified return type.</p>\n" +
            "<p><b>Example usage:</b></p>\n" +
            "<pre>\n" +
            "     xml.fromXML( Dummy.class )\n" +
            "</pre>")
    public static <T> T fromXML(@GloopParameter("The XML string to be unmarshalled into a class.") String xmlString,
                                @GloopParameter("The class to be returned after unmarshalling the XML string.") Class<T> returnType) throws ToroException{
        // The fromXML overloads differ only in the source type, and Java picks one by the static
        // type of the first argument. An untyped null there matches all five, so it will not
        // compile without a cast.
        return objectConverter.fromXML(xmlString, returnType);
    }

    @GloopParameter("The class specified as the return type.")
    @GloopComment("<p>Converts an XML file to the specified return type.</p>\n" +
            "<p><b>Example usage:</b></p>\n" +
            "<pre>\n" +
            "     File xmlFile = new File( dummyXMLPath )\n" +
            "     xmlFile.fromXML( Dummy.class )\n" +
            "</pre>")
    public static <T> T fromXML(@GloopParameter("XML file") File xmlFile,
                                @GloopParameter("The class where the XML file will be unmarshalled.") Class<T> returnType) throws ToroException{
        // The File is passed on as is; opening and reading it, and any error for a missing file,
        // are left to the converter.
        return objectConverter.fromXML(xmlFile, returnType);
    }

    @GloopComment("<p>Converts an XML from an InputStream to a specified class.</p>\n" +
            "<p><b>Example usage:</b></p>\n" +
            "<pre>\n" +
            "    InputStream input = new ByteArrayInputStream( json.getBytes() )\n" +
            "    def jsonFromInputStream = input.fromJSON( Dummy.class )\n" +
            "    input.close()\n" +
            "</pre>")
    public static <T> T fromXML(@GloopParameter("XML data from an InputStream.")InputStream xmlInputStream,
                                 @GloopParameter("The class where the InputStream will be unmarshalled.") Class<T> returnType) throws ToroException{
        // The stream is handed over unread and this method does not close it, which is why the
        // annotation's example closes it afterwards.
        return objectConverter.fromXML(xmlInputStream, returnType);
    }

    @GloopParameter("The class specified as the return type.")
    @GloopComment("<p>Converts an XML from a reader to a specified class.</p>\n" +
            "<p><b>Example usage:</b></p>\n" +
            "<pre>\n" +
            "    StringReader reader = new StringReader( json )\n" +
            "    def xmlFromReader = reader.fromXML( Dummy.class )\n" +
            "</pre>")
    public static <T> T fromXML(@GloopParameter("XML from a Reader or its subclasses") Reader xmlReader,
                                @GloopParameter("The class where the xmlReader will be unmarshalled.") Class<T> returnType) throws ToroException{
        // Accepts any Reader subclass, such as a StringReader over in-memory text; as with the
        // stream overload, this method leaves the reader open.
        return objectConverter.fromXML(xmlReader, returnType);
    }

    @GloopParameter("The class specified as the return type.")
    @GloopComment("<p>Converts an XML data returned by the given URL will be unmarshalled.</p>\n" +
            "<p><b>Example usage:</b></p>\n" +
            "<pre>\n" +
            "    URL url = new URL( 'https://www.w3schools.com/xml/plant_catalog.xml' )\n" +
            "    Catalog plantCatalog = url.fromXML( Catalog.class )\n" +
            "</pre>")
    public static <T> T fromXML(@GloopParameter("The URL for the XML data.") URL xmlURL,
                                @GloopParameter("The class where the returned data by the URL will be unmarshalled.")Class<T> returnType) throws ToroException{
        // The URL is passed on unopened, so retrieving its content is the converter's work and
        // happens during this call.
        return objectConverter.fromXML(xmlURL, returnType);
    }

    @GloopParameter("The class specified as the return type.")
    @GloopComment("<p>Convert a JSON String to the specified return type.</p>\n" +
            "<p><b>Example usage:</b></p>\n" +
            "<pre>\n" +
            "     json.fromJSON( Dummy.class )\n" +
            "</pre>")
    public static <T> T fromJSON(@GloopParameter("The JSON string to be unmarshalled into a class.") String jsonString,
                                 @GloopParameter("The class to be returned after unmarshalling the JSON string.") Class<T> returnType) throws ToroException{
        // The JSON counterpart of the String fromXML: returnType both drives the mapping and fixes
        // T, so the call site needs no cast.
        return objectConverter.fromJSON(jsonString, returnType);
    }

    @GloopParameter("The class specified as the return type.")
    @GloopComment("<p>Converts a JSON file to the specified return type.</p>\n" +
            "<p><b>Example usage:</b></p>\n" +
            "<pre>\n" +
            "     File jsonFile = new File( dummyJSONPath )\n" +
            "     jsonFile.fromJSON( Dummy.class )\n" +
            "</pre>")
    public static <T> T fromJSON(@GloopParameter("JSON file.") File jsonFile,
                                 @GloopParameter("The class where the JSON file will be unmarshalled.") Class<T> returnType) throws ToroException{
        // Mirrors the File fromXML, with the reading left to the converter's fromJSON.
        return objectConverter.fromJSON(jsonFile, returnType);
    }

    @GloopParameter("The class specified as the return type.")
    @GloopComment("<p>Converts a JSON from an InputStream to a specified class.</p>\n" +
            "<p><b>Example usage:</b></p>\n" +
            "<pre>\n" +
            "    InputStream input = new ByteArrayInputStream( json.getBytes() )\n" +
            "    def jsonFromInputStream = input.fromJSON( Dummy.class )\n" +
            "    input.close()\n" +
            "</pre>")
    public static <T> T fromJSON(@GloopParameter("JSON data from an InputStream")InputStream jsonInputStream,
                                 @GloopParameter("The class where the InputStream will be unmarshalled.") Class<T> returnType) throws ToroException{
        // The caller keeps ownership of the stream and closes it, as in the annotation's example.
        return objectConverter.fromJSON(jsonInputStream, returnType);
    }

    @GloopParameter("The class specified as the return type.")
    @GloopComment("<p>Converts a JSON from a reader to a specified class.</p>\n" +
            "<p><b>Example usage:</b></p>\n" +
            "<pre>\n" +
            "    StringReader reader = new StringReader( json )\n" +
            "    def jsonReader = reader.jsonReader( Dummy.class )\n" +
            "    input.close()\n" +
            "</pre>")
    public static <T> T fromJSON(@GloopParameter("JSON from a Reader or its subclasses") Reader jsonReader,
                                 @GloopParameter("The class where the jsonReader will be unmarshalled.") Class<T> returnType) throws ToroException{
        // The Reader variant of fromJSON; apart from the converter method it calls, it matches the
        // Reader fromXML.
        return objectConverter.fromJSON(jsonReader, returnType);
    }

    @GloopParameter("The class specified as the return type.")
    @GloopComment("<p>Converts a JSON data returned by the given URL to a class.</p>\n" +
            "<p><b>Example usage:</b></p>\n" +
            "<pre>\n" +
            "    URL url = new URL( 'http://echo.jsontest.com/firstname/John/lastname/Doe' )\n" +
            "    url.fromJSON( Dummy.class )\n" +
            "</pre>")
    public static <T> T fromJSON(@GloopParameter("The URL for the JSON data.") URL jsonURL,
                                 @GloopParameter("The class where the returned data by the URL will be unmarshalled.")Class<T> returnType) throws ToroException{
        // The URL goes to the converter unopened, just as in the URL fromXML.
        return objectConverter.fromJSON(jsonURL, returnType);
    }

}
