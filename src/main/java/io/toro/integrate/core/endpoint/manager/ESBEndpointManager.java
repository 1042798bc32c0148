/*
 * Extends the endpoint manager contract with three things: validating an endpoint model against a
 * package, registering event listeners, and looking up a manager by type string.
 */
package io.toro.integrate.core.endpoint.manager;

import io.toro.integrate.core.endpoint.event.EndpointEventListener;
import io.toro.integrate.core.esbpackage.model.ESBPackage;
import io.toro.integrate.core.web.action.model.EndpointModel;

import org.springframework.validation.Errors;

public interface ESBEndpointManager extends EndpointManager {

    /**
     * Takes a Spring Errors object and returns an Errors, so validation failures can be added to
     * an existing result.
     */
    Errors validateEndpointAndReturn(ESBPackage esbPackage, EndpointModel endpointModel, Errors errors);

    void addEndpointEventListener(EndpointEventListener endpointEventListener);

    void removeEndpointEventListener(EndpointEventListener endpointEventListener);

    EndpointManager getEndpointManager(final String type);

}
