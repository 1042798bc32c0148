/*
 * Gives Groovy scripts a set of static http overloads that forward a URI, optional parameter and
 * header maps, and an optional body to one ESBHttpClient held in a static field. The
 * Spring-autowired constructor fills that field, so every overload depends on the bean having been
 * created first. The overloads differ in how the body arrives: none, a String, a byte array, or a
 * Closure called once on the calling thread before the request, whose String result becomes the
 * body.
 */
package io.toro.integrate;

import groovy.lang.Closure;

import io.toro.gloop.annotation.GloopComment;
import io.toro.gloop.annotation.GloopParameter;
import io.toro.integrate.core.exception.ToroException;
import io.toro.integrate.core.http.ESBHttpClient;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

/*
 * Static HTTP helpers for Groovy scripts, delegating to the injected ESBHttpClient.
 * */
@SuppressWarnings({"ALL", "RedundantSuppression"})
public final class HttpClientMethods {

    // Static so the static methods can reach it; null until the constructor runs, and any overload
    // called before then fails with NullPointerException.
    private static ESBHttpClient httpClient;

    // Spring injects the client; because it is stored in a static field, the last constructed
    // instance's client is the one every overload uses.
    @Autowired
    HttpClientMethods(ESBHttpClient esbHttpClient) {
        httpClient = esbHttpClient;
    }

    // Passes null params, headers and body; the byte[] cast selects the byte-array invoke
    // overload, since a bare null would be ambiguous between the String and byte[] forms and would
    // not compile.
    @GloopParameter("The response message entity content as String")
    @GloopComment("<p>Send a HTTP GET Request</p>\n" +
            "<p><b>Example Usage:</b></p>\n" +
            "<pre>\n" +
            "     def messageEntity = 'http://wsf.cdyne.com/WeatherWS/Weather.asmx'.http()\n" +
            "</pre>")
    public static String http(
            @GloopParameter("The uri to request")
                    String uri) throws ToroException {

        return httpClient.invoke(uri, null, null, (byte[]) null);
    }

    // Calls the String-body invoke overload with null params and headers, leaving the body as a
    // String, unlike the four-argument String overload, which converts it to bytes first.
    @GloopParameter("The response message entity content as String")
    @GloopComment("<p>Send a HTTP POST Request</p>\n" +
            "<p><b>Example Usage:</b></p>\n" +
            "<pre>\n" +
            "     def response = \"http://www.example.com\".http(\"<xml>Hello World</xml>\")\n" +
            "</pre>")
    public static String http(
            @GloopParameter("The uri to request")
                    String uri,
            @GloopParameter("The body content in String for the request")
                    String body) throws ToroException {

        return httpClient.invoke(uri, null, null, body);
    }

    // Calls the closure once, synchronously, before any request is made, and sends its String
    // result through the two-argument invoke; a null closure throws NullPointerException before
    // the client is reached.
    @GloopParameter("String The response message entity content as String")
    @GloopComment("<p>Send a HTTP POST Request</p>\n" +
            "<p><b>Example Usage:</b></p>\n" +
            "<pre>\n" +
            "         boolean success = false;\n" +
            "         def response = \"http://www.example.com\".http(){\n" +
            "             if(success)\n" +
            "                 \"Successful\" //This returns the string even without the keyword return\n" +
            "             else\n" +
            "                 \"Failed to Authenticate\"\n" +
            "         }\n" +
            "</pre>")
    public static String http(
            @GloopParameter("The uri to request")
                    String uri,
            @GloopParameter("The body content in Closure of return type String for the request")
                    Closure<String> body) throws ToroException {

        return httpClient.invoke(uri, body.call());
    }

    // Sends only the params map; headers and body are null, and the cast again picks the
    // byte-array invoke overload.
    @GloopParameter("String The response message entity content as String")
    @GloopComment("<p>Send a HTTP Request</p>\n" +
            "<p><b>Example Usage:</b></p>\n" +
            "<pre>\n" +
            "     def properties = [ method: \"POST\", email : \"yourEmail@example.com\", password : \"helloWorld\" ] </br>\n" +
            "     def response = \"https://www.example.com/login\".http ( properties )\n" +
            "</pre>")
    public static String http(
            @GloopParameter("The uri to request")
                    String uri,
            @GloopParameter("Optional properties for request")
                    Map params) throws ToroException {

        return httpClient.invoke(uri, params, null, (byte[]) null);
    }

    // Passes both maps with a null body, cast to byte[] so the byte-array invoke overload is
    // chosen.
    @GloopParameter("String The response message entity content as String")
    @GloopComment("<p>Send a HTTP Request</p>\n" +
            "<p><b>Example Usage:</b></p>\n" +
            "<pre>\n" +
            "     def properties = [ method: \"POST\", email : \"yourEmail@example.com\", password : \"helloWorld\" ]\n" +
            "     def header = [ \"Content-Type\" : \"text/xml\", \"Connection\" : \"keep-alive\" ]\n" +
            "     def response = \"https://www.example.com/login\".http ( properties, header )\n" +
            "</pre>")
    public static String http(
            @GloopParameter("The uri to request")
                    String uri,
            @GloopParameter("Optional properties for request")
                    Map params,
            @GloopParameter("Optional header for request")
                    Map headers) throws ToroException {

        return httpClient.invoke(uri, params, headers, (byte[]) null);
    }

    // Converts the body with String.getBytes(), which encodes with the JVM's default charset, so
    // non-ASCII text depends on that setting; a null body goes through as a null array instead of
    // throwing.
    @GloopParameter("String The response message entity content as String")
    @GloopComment("<p>Send a HTTP Request</p>\n" +
            "<p><b>Example Usage:</b></p>\n" +
            "<pre>\n" +
            "     def properties = [ method: \"POST\", email : \"yourEmail@example.com\", password : \"helloWorld\" ]\n" +
            "     def header = [ \"Content-Type\" : \"text/xml\", \"Connection\" : \"keep-alive\" ]\n" +
            "     def response = \"https://www.example.com/login\".http ( properties, header, \"<xml>Hello World</xml>\" )\n" +
            "</pre>")
    public static String http(
            @GloopParameter("The uri to request")
                    String uri,
            @GloopParameter("Optional properties for request")
                    Map params,
            @GloopParameter("Optional header for request")
                    Map headers,
            @GloopParameter("The body content in String for the request")
                    String body) throws ToroException {

        return httpClient.invoke(uri, params, headers, body == null ? null : body.getBytes());
    }

    // Evaluates the closure once before the request and passes its String result to the
    // String-body invoke overload, skipping the byte conversion that the String overload above
    // performs.
    @GloopParameter("String The response message entity content as String")
    @GloopComment("<p>Send a HTTP Request</p>\n" +
            "<p><b>Example Usage:</b><p>\n" +
            "<pre>\n" +
            "     def properties = [ method: \"POST\", email : \"yourEmail@example.com\", password : \"helloWorld\" ]\n" +
            "     def header = [ \"Content-Type\" : \"text/xml\", \"Connection\" : \"keep-alive\" ]\n" +
            "     boolean success = header != null\n" +
            "     def response = \"https://www.example.com/login\".http ( properties, header, {\n" +
            "         if( success )\n" +
            "             \"Successful\" //This returns the string even without the keyword return\n" +
            "         else\n" +
            "             \"Failed to Authenticate\"\n" +
            "     } )\n\n" +
            "</pre>")
    public static String http(
            @GloopParameter("The uri to request")
                    String uri,
            @GloopParameter("Optional properties for request")
                    Map params,
            @GloopParameter("Optional header for request")
                    Map headers,
            @GloopParameter("The body content in Closure of return type String content for the request")
                    Closure<String> body) throws ToroException {
        return httpClient.invoke(uri, params, headers, body.call());
    }

    // Hands the array to the client unchanged; the params-only, params-and-headers and String-body
    // overloads above all end on this same invoke signature.
    @GloopParameter("String The response message entity content as String")
    @GloopComment("<p>Send a HTTP Request</p>\n" +
            "<p><b>Example Usage:</b></p>\n" +
            "<pre>\n" +
            "     def properties = [ method: \"POST\", email : \"yourEmail@example.com\", password : \"helloWorld\" ]\n" +
            "     def header = [ \"Content-Type\" : \"text/xml\", \"Connection\" : \"keep-alive\" ]\n" +
            "     def body = \"This is an example body in bytes\"\n" +
            "     def response = \"https://www.example.com/login\".http ( properties, header, body.getBytes() )\n" +
            "</pre>")
    public static String http(
            @GloopParameter("The uri to request")
                    String uri,
            @GloopParameter("Optional properties for request")
                    Map params,
            @GloopParameter("Optional header for request")
                    Map headers,
            @GloopParameter("The body content in bytes for the request")
                    byte[] body) throws ToroException {

        return httpClient.invoke(uri, params, headers, body);
    }
}
