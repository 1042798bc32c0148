/*
 * Defines the callback a listener implements for endpoint events. Each callback gets the
 * package-model endpoint and the runtime endpoint's event.
 */
package io.toro.integrate.core.endpoint.event;

import io.toro.integrate.core.esbpackage.model.Endpoint;
import io.toro.integrate.core.exception.ToroException;

public interface EndpointEventListener {

    /**
     * This is an empty default, so a listener only overrides it if it must act before handling.
     */
    default void preHandle(final Endpoint esbEndpoint, final
    io.toro.integrate.core.endpoint.Endpoint.Event endpointEvent)
            throws ToroException {
    }

    void postHandle(final Endpoint esbEndpoint, final
    io.toro.integrate.core.endpoint.Endpoint.Event endpointEvent)
            throws ToroException;

}
