/*
 * Declares a servlet proxy that forwards an incoming request to a target URL. The returned request
 * is produced by the implementation.
 */
package io.toro.integrate.core.http;

import java.io.IOException;
import java.util.function.Consumer;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface HttpProxyService {
    /**
     * The short form always copies headers and passes a consumer that does nothing, so no extra
     * request processing is hooked in.
     */
    default HttpServletRequest proxy(HttpServletRequest servletRequest, HttpServletResponse servletResponse, String targetUrl) throws ServletException, IOException {
        return proxy(servletRequest, servletResponse, targetUrl, true, request->{});

    }

    HttpServletRequest proxy(HttpServletRequest servletRequest, HttpServletResponse servletResponse, String targetUrl, boolean copyHeaders, Consumer<HttpServletRequest> requestConsumer)
            throws ServletException, IOException;
}
