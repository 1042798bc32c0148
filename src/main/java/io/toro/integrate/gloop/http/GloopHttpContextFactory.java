package io.toro.integrate.gloop.http;

import org.apache.http.HttpHost;
import org.apache.http.protocol.HttpContext;

/**
 * Factory for creating HTTP {@link HttpContext}. Purpose of this component is to generate context
 * suitable for use by Gloop usage of HTTP component which is governed by {@link Request}
 * {@link io.toro.gloop.object.property.GloopModel}.
 */
public interface GloopHttpContextFactory {

    /**
     * Creates {@link HttpContext} for specified authentication and destination.
     *
     * @param auth   authentication details that instantiated context must pass.
     * @param target target host to which request is about to be executed
     * @return created context.
     */
    HttpContext create(Auth auth, HttpHost target);

    /**
     * Creates {@link HttpContext} for specified authentication, destination and trackable.
     *
     * @param auth      authentication details that instantiated context must pass.
     * @param target    target host to which request is about to be executed.
     * @param trackable trackable instance to use as attribute value.
     * @return created context.
     */
    HttpContext create(Auth auth, HttpHost target, Trackable trackable);
}
