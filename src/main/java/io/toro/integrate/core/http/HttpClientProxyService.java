/*
 * Forwards a servlet request to a target URL and writes the target's reply back. The request is
 * wrapped in HeaderRequest and passed to the caller's consumer first, so the consumer's header
 * changes are what gets copied. Hop-by-hop and length headers are skipped in both directions. Each
 * call builds its own client without cookies or automatic decompression, and closes it together
 * with the response once the body is written.
 */
package io.toro.integrate.core.http;

import java.io.IOException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Consumer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.Header;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.LaxRedirectStrategy;

/**
 * Sends an incoming request on to another URL with HttpClient: the same method, headers (less the
 * hop-by-hop ones) and body; the target's status, headers and body become the response.
 */
public class HttpClientProxyService implements HttpProxyService {

    /**
     * Names are compared in lower case. Host and content-length are dropped because HttpClient
     * sets them itself for the target URL and the entity it sends.
     */
    private static final Set<String> NOT_FORWARDED = Set.of("connection", "keep-alive", "proxy-authenticate", "proxy-authorization",
            "te", "trailer", "transfer-encoding", "upgrade", "host", "content-length");

    /**
     * @param followRedirects whether redirects of the target are followed (the caller's meaning;
     *                        headers are always copied)
     * @return the request as the consumer changed it
     */
    @Override
    public HttpServletRequest proxy(HttpServletRequest servletRequest, HttpServletResponse servletResponse, String targetUrl,
            boolean followRedirects, Consumer<HttpServletRequest> requestConsumer) throws IOException {
        HeaderRequest request = new HeaderRequest(servletRequest);
        requestConsumer.accept(request);
        RequestBuilder forwarded = RequestBuilder.create(request.getMethod()).setUri(targetUrl);
        for (String name : Collections.list(request.getHeaderNames())) {
            if (!NOT_FORWARDED.contains(name.toLowerCase(Locale.ROOT))) {
                // getHeader returns only the first value, so a header sent several times is
                // forwarded with its first value alone.
                forwarded.addHeader(name, request.getHeader(name));
            }
        }
        // A body is attached only for a positive length or a chunked transfer. A chunked body
        // reports length -1, which InputStreamEntity treats as unknown.
        if (request.getContentLengthLong() > 0 || request.getHeader("Transfer-Encoding") != null) {
            forwarded.setEntity(new InputStreamEntity(request.getInputStream(), request.getContentLengthLong()));
        }
        // Without decompression, a gzip body passes through as sent, and its Content-Encoding
        // header stays valid for the client.
        HttpClientBuilder builder = HttpClientBuilder.create().disableCookieManagement().disableContentCompression();
        // LaxRedirectStrategy also follows redirects of POST requests. Without it, the 3xx reply
        // itself goes back to the caller.
        try (CloseableHttpClient client = (followRedirects ? builder.setRedirectStrategy(new LaxRedirectStrategy())
                : builder.disableRedirectHandling()).build(); CloseableHttpResponse response = client.execute(forwarded.build())) {
            servletResponse.setStatus(response.getStatusLine().getStatusCode());
            for (Header header : response.getAllHeaders()) {
                if (!NOT_FORWARDED.contains(header.getName().toLowerCase(Locale.ROOT))) {
                    servletResponse.addHeader(header.getName(), header.getValue());
                }
            }
            // Replies without a body, such as to HEAD, can have no entity, and then only the
            // status and headers are sent.
            if (response.getEntity() != null) {
                response.getEntity().writeTo(servletResponse.getOutputStream());
            }
            // Commits the response so the status and headers reach the client even when no body
            // was written.
            servletResponse.flushBuffer();
        }
        return request;
    }

    /** The request with headers set or, with a null value, removed by {@link #putHeader}. */
    public static final class HeaderRequest extends HttpServletRequestWrapper {

        /**
         * Keys are case-insensitive, like HTTP header names, so putHeader("x-id", ...) overrides
         * an incoming X-Id. A null value marks the header as removed.
         */
        private final Map<String, String> changed = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

        HeaderRequest(HttpServletRequest request) {
            super(request);
        }

        public void putHeader(String name, String value) {
            changed.put(name, value);
        }

        @Override
        public String getHeader(String name) {
            // containsKey, not get, separates a removed header (null value) from one that was
            // never changed.
            return changed.containsKey(name) ? changed.get(name) : super.getHeader(name);
        }

        @Override
        public Enumeration<String> getHeaders(String name) {
            String value = getHeader(name);
            return changed.containsKey(name) ? Collections.enumeration(value == null ? List.of() : List.of(value)) : super.getHeaders(name);
        }

        @Override
        public Enumeration<String> getHeaderNames() {
            Set<String> names = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
            names.addAll(Collections.list(super.getHeaderNames()));
            names.addAll(changed.keySet());
            // Removed names are dropped after merging, so they also disappear from the original
            // names.
            names.removeIf(name -> changed.containsKey(name) && changed.get(name) == null);
            return Collections.enumeration(names);
        }
    }
}
