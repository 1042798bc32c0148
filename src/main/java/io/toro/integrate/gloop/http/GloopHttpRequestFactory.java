package io.toro.integrate.gloop.http;

import org.apache.http.HttpRequest;

/**
 * Factory interface for instantiation Request object from Request model.
 *
 */
public interface GloopHttpRequestFactory {

    /**
     * Creates instance of request object from supplied request details.
     *
     * @param request expected request.
     * @return request instance to be executed by HTTP client.
     */
    HttpRequest create(Request request);
}
