/*
 * Defines how listeners for endpoint events are subscribed and unsubscribed, and how the
 * pre-handle and post-handle phases of an event are raised.
 */
package io.toro.integrate.core.endpoint.event;

import io.toro.integrate.core.esbpackage.model.Endpoint;

public interface EndpointEventPublisher {

    void subscribe(EndpointEventListener endpointEventListener);

    void unsubscribe(EndpointEventListener endpointEventListener);

    /**
     * Unlike the listener's callbacks, this declares no checked ToroException.
     */
    void preHandle(Endpoint esbEndpoint,
                   io.toro.integrate.core.endpoint.Endpoint.Event endpointEvent);

    void postHandle(Endpoint esbEndpoint,
                    io.toro.integrate.core.endpoint.Endpoint.Event endpointEvent);

}
