/*
 * Exposes static helpers that forward an incoming servlet request to another server and expand
 * Groovy URL templates against that request. Each proxy overload fills in defaults or reorders its
 * arguments until it reaches the five-argument form. That form expands the target template through
 * parseUrl and hands the request, response, URL, redirect flag and a request-editing callback to
 * the shared HttpProxyService. The service sits in a static field that the Spring-built
 * constructor fills, so an instance must exist before any proxy call. The parseUrl overloads and
 * getMatchingPathPart delegate directly to ESBHTTPUtils.
 */
package io.toro.integrate;

import groovy.lang.Closure;

import io.toro.gloop.annotation.GloopComment;
import io.toro.gloop.annotation.GloopParameter;
import io.toro.integrate.core.http.ESBHTTPUtils;
import io.toro.integrate.core.http.HttpProxyService;

import java.util.Map;
import java.util.function.Consumer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * The overloads come in pairs that differ only in whether the request or the target URL string
 * comes first, matching the two call styles in the annotation examples: request.proxy(...) and
 * 'url'.proxy(...).
 */
public final class ProxyRequestMethods {
    
    /**
     * Static so the static methods can reach it; it stays null until Spring runs the constructor,
     * and any later construction replaces it for every caller.
     */
    private static HttpProxyService proxyService;
    
    /**
     * Constructor injection only copies the service into the static field; instances carry no
     * state of their own.
     */
    @Autowired
    ProxyRequestMethods(HttpProxyService httpProxyService){
        proxyService = httpProxyService;
    }

    /**
     * Request-first form without a redirect flag, so redirects are followed by default.
     */
    @GloopParameter("The original request")
    @GloopComment("<p>A method used to proxy an incoming HTTP request to another server. Read more about the proxy feature <a\n"
            + "href=\"http://docs.example/user-guide/developing/proxying-a-legacy-api\">here</a>.\n"
            + "Redirects here\n"
            + "will be followed. Remember to pass in the target url parameter with single quotes in groovy. </p> <p><b>Example\n"
            + "usage:</b></p>\n"
            + "<pre>\n"
            + "   request.proxy( response, 'http://internal-api-server.com/$matchingPath')\n"
            + "</pre>")
    public static HttpServletRequest proxy( @GloopParameter("The Original HTTP Request") HttpServletRequest request,
                                            @GloopParameter("The Original HTTP response") HttpServletResponse response,
                                            @GloopParameter("The target URL. This URL can be a groovy template string that TORO Integrate will then use to\n"
                                            + "    try and generate a new URL using runtime parameters from the original request") String targetUrl ) throws Exception {
        // Passes true for followRedirects, and the chain then reaches the five-argument form
        // through the URL-first overloads.
        return proxy( request, response, targetUrl, true );
    }

    /**
     * Request-first form with an explicit redirect flag; it only swaps the argument order.
     */
    @GloopParameter("The original request")
    @GloopComment("<p>A method used to proxy an incoming HTTP request to another server. Read more about the proxy feature\n"
            + "<a href=\"http://docs.example/user-guide/developing/proxying-a-legacy-api\">here</a>.\n"
            + "</p>\n"
            + "<p><b>Example usage:</b></p>\n"
            + "<pre>\n"
            + "   request.proxy( response, 'http://internal-api-server.com/$matchingPath', false)\n"
            + "</pre>")
    public static HttpServletRequest proxy( @GloopParameter("The Original HTTP Request") HttpServletRequest request,
                                               @GloopParameter("The Original HTTP response") HttpServletResponse response,
                                               @GloopParameter("The target URL. This URL can be a groovy template string that TORO Integrate will then use to\n"
                                               + "    try and generate a new URL using runtime parameters from the original request") String targetUrl,
                                               @GloopParameter("A boolean stating whether the proxy will follow a redirect response") boolean followRedirects) throws Exception {
        // Reorders to (targetUrl, request, response, followRedirects), the overload that supplies
        // a no-op request callback.
        return proxy(targetUrl, request, response, followRedirects);
    }

    @GloopParameter("The original request")
    @GloopComment("<p>A method used to proxy an incoming HTTP request to another server. Read more about the proxy feature <a\n"
            + "href=\"http://docs.example/user-guide/developing/proxying-a-legacy-api\">here</a>.\n"
            + "Redirects here\n"
            + "will be followed. Remember to pass in the target url parameter with single quotes in groovy.</p> <p><b>Example\n"
            + "usage:</b></p>\n"
            + "<pre>\n"
            + "   'http://internal-api-server.com/$matchingPath'.proxy( request, response )\n"
            + "</pre>")
    public static HttpServletRequest proxy( @GloopParameter("The target URL. This URL can be a groovy template string that TORO Integrate will then use to\n"
                                            + "    try and generate a new URL using runtime parameters from the original request") String targetUrl
                                          , @GloopParameter("The Original HTTP Request") HttpServletRequest request
                                          , @GloopParameter("The Original HTTP response") HttpServletResponse response ) throws Exception {
            return proxy( request, response, targetUrl, true );
    }

    @GloopParameter("The original request")
    @GloopComment("<p>A method used to proxy an incoming HTTP request to another server. Read more about the proxy feature\n"
            + "<a href=\"http://docs.example/user-guide/developing/proxying-a-legacy-api\">here</a>.</p>\n"
            + "<p><b>Example usage:</b></p>\n"
            + "<pre>\n"
            + "   'http://internal-api-server.com/$matchingPath'.proxy( request, response, false )\n"
            + "</pre>\n"
            + "<p>The provided response body is automatically closed if and only if, the proxied\n"
            + "request receives a response from the server, regardless of the response code. Otherwise\n"
            + "if the underlying http client that proxies the request throws an exception (e.g., the\n"
            + "{@code targeUrl} is down, or the remote server times out), the provided response body is\n"
            + "kept open to give control to the original caller.\n"
            + "\n"
            + "Tip: If used with Gloop, declare an output property {@code $requestHandled} to {@code true}\n"
            + "to prevent Integrate from further writing to the response.")
    public static HttpServletRequest proxy( @GloopParameter("The target URL. This URL can be a groovy template string that TORO Integrate will then use to\n"
                                             + "    try and generate a new URL using runtime parameters from the original request") String targetUrl
                                          , @GloopParameter("The Original HTTP Request") HttpServletRequest request
                                          , @GloopParameter("The Original HTTP response") HttpServletResponse response
                                          , @GloopParameter("A boolean stating whether the proxy will follow a redirect response") boolean followRedirects ) throws Exception {
        // A callback that leaves the request untouched: it ignores its arguments and returns the
        // same request, giving the five-argument form a callback when the caller has none.
        Closure<HttpServletRequest> nothing = new Closure<HttpServletRequest>(null) {
            @Override
            public HttpServletRequest call(Object... args) {
                // Once the closure is wrapped as a Consumer its return value is discarded, so
                // returning the request has no effect on what is sent.
                return request;
            }
        };
        return proxy(targetUrl, request, response, followRedirects, nothing );
    }

    /**
     * The most complete form; every other proxy overload ends here.
     */
    @GloopParameter("The original request")
    @GloopComment("<p>A method used to proxy an incoming HTTP request to another server. Read more about the proxy feature\n"
            + "<a href=\"http://docs.example/user-guide/developing/proxying-a-legacy-api\">here</a>.</p>\n"
            + "<p><b>Example usage:</b></p>\n"
            + "<pre>\n"
            + "   'http://internal-api-server.com/$matchingPath'.proxy( request, response, false, {\n"
            + "       it.putHeader('Authorization', null) // removes 'Authorization' header\n"
            + "   } )\n"
            + "</pre>\n"
            + "<p>The provided response body is automatically closed if and only if, the proxied\n"
            + "request receives a response from the server, regardless of the response code. Otherwise\n"
            + "if the underlying http client that proxies the request throws an exception (e.g., the\n"
            + "{@code targeUrl} is down, or the remote server times out), the provided response body is\n"
            + "kept open to give control to the original caller.\n"
            + "\n"
            + "Tip: If used with Gloop, declare an output property {@code $requestHandled} to {@code true}\n"
            + "to prevent Integrate from further writing to the response.")
    public static HttpServletRequest proxy( @GloopParameter("The target URL. This URL can be a groovy template string that TORO Integrate will then use to\n"
                                             + "    try and generate a new URL using runtime parameters from the original request") String targetUrl
                                          , @GloopParameter("The Original HTTP Request") HttpServletRequest request
                                          , @GloopParameter("The Original HTTP response") HttpServletResponse response
                                          , @GloopParameter("A boolean stating whether the proxy will follow a redirect response") boolean followRedirect
                                          , @GloopParameter("Used for modifying the original request before sent") Closure<HttpServletRequest> requestClosure ) throws Exception {
        // Adapts the Groovy closure to java.util.function.Consumer; the closure receives the
        // request as its argument and whatever it returns is thrown away, so any change must be
        // made on that request object.
        Consumer<HttpServletRequest> requestConsumer = requestClosure::call;
        // The template is expanded first with no extra variables, so a template that fails to
        // expand throws before the service is called; the service result is returned to the caller
        // as is.
        return proxyService.proxy(request, response, parseUrl(request, targetUrl), followRedirect, requestConsumer );
    }

    /**
     * Returns whatever ESBHTTPUtils.getOriginalPath computes for the request; nothing is cached
     * here.
     */
    @GloopParameter("part of the url")
    @GloopComment("<p>Returns the part of the request URL that was not used to match the URL to the RequestMapping annotations on\n"
            + "your code. Read more\n"
            + "<a href=\"http://docs.example/user-guide/developing/proxying-a-legacy-api\">here</a>.</p>\n"
            + "<p><b>Example usage:</b></p>\n"
            + "<pre>\n"
            + "   def urlPart = request.getMatchingPathPart()\n"
            + "</pre>")
    public static String getMatchingPathPart( @GloopParameter("The Original HTTP Request") HttpServletRequest request){
        // No null check on the request; it is passed straight to the utility.
        return ESBHTTPUtils.getOriginalPath( request );
    }

    /**
     * Request-first parseUrl with extra template variables, passed through untouched; in the
     * annotation example, [test: 'Hello'] supplies $test next to the values taken from the
     * request.
     */
    @GloopParameter("The processed URL string")
    @GloopComment("<p>Parses the HTTP Request URL to something else, using a Groovy String template. Read more <a\n"
            + "href=\"http://docs.example/user-guide/developing/proxying-a-legacy-api\">here</a>.</p>\n"
            + "<p><b>Example\n"
            + "usage:</b></p>\n"
            + "<pre>\n"
            + "   def newUrl = request.parseUrl('http://internal-$serverName?$queryString&test=$test', [ test : 'Hello'] )\n"
            + "</pre>")
    public static String parseUrl(@GloopParameter("The Original HTTP Request") HttpServletRequest request, 
                                  @GloopParameter("The target Groovy template string") String targetUrlTemplate, 
                                  @GloopParameter("An optional list of additional variables to pass to the string template engine") Map variables ) throws Exception {
        // ESBHTTPUtils.convertUrl always receives the request, the template and the map in that
        // fixed order, whichever overload was called.
        return ESBHTTPUtils.convertUrl( request, targetUrlTemplate, variables );
    }

    @GloopParameter("The processed URL string")
    @GloopComment("<p>Parses the HTTP Request URL to something else, using a Groovy String template. Read more <a\n"
            + "href=\"http://docs.example/user-guide/developing/proxying-a-legacy-api\">here</a>.</p>\n"
            + "<b>Example\n"
            + "usage:</b>\n"
            + "<pre>\n"
            + "   def newUrl = request.parseUrl('http://internal-$serverName?$queryString' )\n"
            + "</pre>")
    public static String parseUrl( @GloopParameter("The Original HTTP Request") HttpServletRequest request, 
                                   @GloopParameter("The target Groovy template string") String targetUrlTemplate ) throws Exception {
        // Null stands for no extra variables; both two-argument overloads pass null rather than an
        // empty map.
        return ESBHTTPUtils.convertUrl( request, targetUrlTemplate, null );
    }

    /**
     * URL-first twin of the three-argument request-first parseUrl; both make the same call with
     * the same values.
     */
    @GloopParameter("The processed URL string")
    @GloopComment("<p>Parses the HTTP Request URL to something else, using a Groovy String template. Read more <a\n"
            + "href=\"http://docs.example/display/ESBPDS/Using+Integrate+as+a+proxy+to+existing+APIs\">here</a>.</p>\n"
            + "<p><b>Example usage:</b></p>\n"
            + "<pre>\n"
            + "   def newUrl = 'http://internal-$serverName?$queryString&test=$test'.parseUrl( request, [ test : 'Hello'] )\n"
            + "</pre>")
    public static String parseUrl( @GloopParameter("The target Groovy template string") String targetUrlTemplate, 
                                 @GloopParameter("The Original HTTP Request") HttpServletRequest request, 
                                 @GloopParameter("An optional list of additional variables to pass to the string template engine") Map variables ) throws Exception {
        return ESBHTTPUtils.convertUrl( request, targetUrlTemplate, variables );
    }

    /**
     * URL-first form without variables; it gives the same result as the expansion the proxy
     * overloads perform before sending.
     */
    @GloopParameter("The processed URL string")
    @GloopComment("<p>Parses the HTTP Request URL to something else, using a Groovy String template. Read more <a\n"
            + "href=\"http://docs.example/user-guide/developing/proxying-a-legacy-api\">here</a>.</p>\n"
            + "<p><b>Example\n"
            + "usage:</b></p>\n"
            + "<pre>\n"
            + "   def newUrl = 'http://internal-$serverName?$queryString'.parseUrl( request )\n"
            + "</pre>")
    public static String parseUrl( @GloopParameter("The target Groovy template string") String targetUrlTemplate, 
                                 @GloopParameter("The Original HTTP Request") HttpServletRequest request ) throws Exception {
        return ESBHTTPUtils.convertUrl( request, targetUrlTemplate, null );
    }
    
    
}
