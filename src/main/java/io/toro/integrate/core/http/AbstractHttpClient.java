/*
 * Maps an HTTP method name to the matching Apache HttpClient request object, which subclasses then
 * fill in and send.
 */
package io.toro.integrate.core.http;

import io.toro.integrate.core.exception.ToroException;

import java.util.Locale;

import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpOptions;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpTrace;

/**
 * The requests of an HTTP client, by method name.
 */
public abstract class AbstractHttpClient {

    /** @return a request of the method (any case) to the URI */
    protected HttpRequestBase getRequestBase(String method, String uri) throws ToroException {
        // Upper-casing with Locale.ROOT lets "get" or "Patch" match under any default locale.
        // Under a Turkish locale, plain toUpperCase would turn the i of "options" into a dotted
        // capital and miss its case. A null method throws NullPointerException here.
        switch (method.toUpperCase(Locale.ROOT)) {
            case "GET":
                return new HttpGet(uri);
            case "POST":
                return new HttpPost(uri);
            case "PUT":
                return new HttpPut(uri);
            case "DELETE":
                return new HttpDelete(uri);
            case "PATCH":
                return new HttpPatch(uri);
            case "HEAD":
                return new HttpHead(uri);
            case "OPTIONS":
                return new HttpOptions(uri);
            case "TRACE":
                return new HttpTrace(uri);
            default:
                // Any other name, such as CONNECT, fails with ToroException instead of producing a
                // request.
                throw new ToroException("Unknown HTTP method " + method);
        }
    }
}
