package io.toro.integrate.core.endpoint.manager;

import io.toro.integrate.core.esbpackage.model.ESBPackage;
import io.toro.integrate.core.esbpackage.model.Endpoint;
import io.toro.integrate.core.exception.ToroException;
import io.toro.integrate.core.service.Service;
import io.toro.integrate.core.service.ServiceGroup;
import io.toro.integrate.core.web.action.model.EndpointModel;

import javax.servlet.http.HttpServletRequest;

import org.springframework.validation.Errors;

/**
 * Lifecycle calls take the owning package together with the endpoint. Per the comments below,
 * enable and disable apply only to a started endpoint and switch whether services use it. Start
 * and stop are separate calls. The accepts methods report whether a service group, or one of its
 * services, is accepted. The overload taking the HTTP request can decide per request, and it is
 * the only one declaring no ToroException.
 */
public interface EndpointManager {

    /**
     * Validates the endpoint and records any problems in the given errors
     */
    @Deprecated
    void validateEndpoint(ESBPackage esbPackage, EndpointModel endpoint, Errors errors);

    /**
     * Creates the endpoint for the given provider and package
     */
    @Deprecated
    Endpoint saveEndpoint(ESBPackage esbPackage, EndpointModel endpoint) throws ToroException;

    /**
     * Starts the endpoint
     */
    @Deprecated
    void startEndpoint(ESBPackage esbPackage, Endpoint endpoint) throws ToroException;

    /**
     * Enable the endpoint (only needed if started AND endpoint is currently disabled) so ESB (Services)
     * can start using endpoint
     */
    @Deprecated
    void enableEndpoint(ESBPackage esbPackage, Endpoint endpoint) throws ToroException;

    /**
     * Disable the endpoint (only needed if started) so ESB (Services) won't start using endpoint
     */
    @Deprecated
    void disableEndpoint(ESBPackage esbPackage, Endpoint endpoint) throws ToroException;

    /**
     * Stops the endpoint
     */
    @Deprecated
    void stopEndpoint(ESBPackage esbPackage, Endpoint endpoint) throws ToroException;

    /**
     * Deletes the endpoint
     */
    @Deprecated
    void deleteEndpoint(ESBPackage esbPackage, Endpoint endpoint) throws ToroException;

    /**
     * Returns true if the serviceGroup is accepted
     */
    boolean acceptsServiceGroup(ServiceGroup serviceGroup) throws ToroException;

    /**
     * Returns true if the service of the serviceGroup is accepted
     */
    boolean acceptsService(ServiceGroup serviceGroup, Service service) throws ToroException;

    /**
     * Returns true if the service of the serviceGroup is accepted for the given request
     */
    boolean acceptsService(ServiceGroup serviceGroup, Service service, HttpServletRequest request);
}
