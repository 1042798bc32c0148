/*
 * Static helpers for servlet requests, built on Spring MVC handler attributes. convertUrl renders
 * a Groovy template URL. It fills a variable map with query parameters, request fields, headers
 * and path pieces, using getOriginalPath for the part matched by the handler pattern. Two small
 * standalone helpers complete the class: one downloads a URL to a file, and one detects Ajax
 * requests.
 */
package io.toro.integrate.core.http;

import com.google.common.base.Strings;

import groovy.text.SimpleTemplateEngine;

import io.toro.integrate.StringMethods;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.springframework.util.AntPathMatcher;
import org.springframework.web.servlet.HandlerMapping;

public final class ESBHTTPUtils {
    /**
     * ESBHTTPUtils is a static utility class that does not allow any instance to be created.
     */
    private ESBHTTPUtils() {
        // Throwing here also stops instantiation through reflection, not just through normal
        // calls.
        throw new AssertionError("Intentionally unimplemented");
    }

    /**
     * Return the original path of the request based on Spring convention
     */
    public static String getOriginalPath(HttpServletRequest request) {
        // Both attributes are set by Spring MVC's handler mapping, so this only gives a meaningful
        // path for requests dispatched through it.
        String path = (String) request.getAttribute(HandlerMapping.PATH_WITHIN_HANDLER_MAPPING_ATTRIBUTE);
        String bestMatchPattern = (String) request.getAttribute(HandlerMapping.BEST_MATCHING_PATTERN_ATTRIBUTE);
        AntPathMatcher apm = new AntPathMatcher();
        return apm.extractPathWithinPattern(bestMatchPattern, path);
    }

    /**
     * Translate a template of URL
     *
     * @return translated URL with newlines and spaces removed
     */
    public static String convertUrl(HttpServletRequest request, String targetUrl, Map<String, Object> variables) throws IOException, ClassNotFoundException, ServletException {
        SimpleTemplateEngine engine = new SimpleTemplateEngine();
        // When the caller passes a map, that same map receives every entry below, so the caller's
        // map is changed.
        if (variables == null) {
            variables = new HashMap<>();
        }
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        if (request.getQueryString() != null) {
            List<NameValuePair> pairs;
            try {
                // The full URL is rebuilt only so that URLEncodedUtils can parse the query string.
                // A malformed URI becomes a ServletException.
                pairs = URLEncodedUtils.parse(new URI(request.getRequestURL().toString() + "?" + request.getQueryString()), "UTF-8");
            } catch (URISyntaxException e) {
                throw new ServletException("Unexpected URI parsing error on " + request.getQueryString(), e);
            }

            for (NameValuePair pair : pairs) {
                // Values are re-encoded, so "a b" becomes "a+b" and a name with no value maps to
                // "". For a repeated name, the last value wins but keeps the first position.
                params.put(pair.getName(), URLEncoder.encode(Strings.nullToEmpty(pair.getValue()), "UTF-8"));
            }
        }
        // Query parameters are added first and become top-level variables. The fixed keys below
        // then overwrite any parameter with the same name, so a query parameter "uri" is replaced
        // by the request URI.
        variables.putAll(params);
        variables.put("params", params);
        variables.put("request", request);
        variables.put("queryString", request.getQueryString() != null ? request.getQueryString() : "");
        variables.put("uri", request.getRequestURI());
        variables.put("url", request.getRequestURL().toString());
        variables.put("protocol", request.getProtocol());
        variables.put("localPort", request.getLocalPort());
        variables.put("remotePort", request.getRemotePort());
        variables.put("serverPort", request.getServerPort());
        variables.put("secure", Boolean.valueOf(request.isSecure()));
        // The map holds a reference to itself, so a template can still reach entries whose names
        // are not valid identifiers.
        variables.put("variables", variables);
        variables.put("method", request.getMethod());

        Map<String, Object> headers = new HashMap<>();
        Enumeration<String> names = request.getHeaderNames();
        // Only one value is stored per header name, the one getHeader returns, so other values of
        // a repeated header are not visible to the template.
        while (names.hasMoreElements()) {
            String name = names.nextElement();
            headers.put(name, request.getHeader(name));
        }

        variables.put("headers", headers);

        String matchingPath = getOriginalPath(request);
        variables.put("matchingPath", matchingPath);
        // For example, "a/b" gives ["a","b"], a path with no slash gives a one-element array, and
        // a null path gives an empty array.
        if (matchingPath != null && matchingPath.contains("/")) {
            variables.put("matchingPaths", matchingPath.split("/"));
        } else if (matchingPath != null) {
            variables.put("matchingPaths", new String[]{matchingPath});
        } else {
            variables.put("matchingPaths", new String[]{});
        }
        String serverName = request.getServerName();
        variables.put("serverName", serverName);

        // For example, "host.local" splits into ["host","local"].
        if (serverName.contains(".")) {
            variables.put("serverNames", serverName.split("\\."));
        } else {
            variables.put("serverNames", new String[]{serverName});
        }

        if (request.getRequestURI() != null && request.getRequestURI().contains("/")) {
            // A leading slash is stripped first, so "/x/y" gives ["x","y"] with no empty first
            // element.
            variables.put("uriParts", request.getRequestURI().startsWith("/") ? request.getRequestURI().substring(1).split("/") : request.getRequestURI().split("/"));
        } else if (request.getRequestURI() != null) {
            variables.put("uriParts", new String[]{request.getRequestURI()});
        } else {
            variables.put("uriParts", new String[]{});
        }

        // A new template is compiled on every call. It is evaluated against the variable map built
        // above.
        String output = engine.createTemplate(targetUrl).make(variables).toString();
        // Removing newlines and spaces also deletes any literal spaces the template produces.
        // Spaces in query values survive only because they were already encoded as "+".
        output = StringMethods.replace(output, "\n", "");
        output = StringMethods.replace(output, " ", "");
        return output;


    }

    /**
     * Download bytes from a URL to the target file
     */
    public static void downloadFile(String url, File targetFile) throws Exception {
        // Opens the URL's stream with default settings, without setting any timeout here.
        URL website = new URL(url);
        try (ReadableByteChannel rbc = Channels.newChannel(website.openStream());
             FileOutputStream fos = new FileOutputStream(targetFile)) {
            // A single transfer from a blocking stream channel copies until the stream ends.
            // FileOutputStream truncates an existing target file first, and both resources are
            // closed on exit.
            fos.getChannel().transferFrom(rbc, 0, Long.MAX_VALUE);
        }
    }

    /**
     * Check if the request is an Ajax request
     */
    public static boolean isAjaxRequest(HttpServletRequest request) {
        // Requires an exact, case-sensitive match of the header value.
        return "XMLHttpRequest".equals(request.getHeader("X-Requested-With"));
    }
}
