package io.toro.integrate.endpoint;

import io.toro.integrate.core.esbpackage.model.ESBPackage;

/**
 * The {@link EndpointServiceProvider} is responsible for the creation of endpoint services.
 */
@Deprecated
public interface EndpointServiceProvider {
    /**
     * Creates and returns an endpoint service from the supplied ESBPackage.
     *
     * @param esbPackage the ESB package.
     * @return the created endpoint service.
     */
    EndpointService getEndpointService(ESBPackage esbPackage);
}
