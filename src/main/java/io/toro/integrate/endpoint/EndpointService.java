/*
 * Every operation works on the endpoints of a single package, found by their name.
 */
package io.toro.integrate.endpoint;

import io.toro.integrate.core.endpoint.Endpoint;

import java.util.Collection;
import java.util.Optional;

/**
 * Manages the endpoints of one package.
 */
public interface EndpointService {

    /** @throws IllegalArgumentException when the endpoint is not valid */
    void validateEndpoint(Endpoint endpoint);

    /** Adds the endpoint, or replaces the one of its name, and saves the package. */
    void saveEndpoint(Endpoint endpoint);

    void startEndpoint(String name);

    void stopEndpoint(String name);

    void deleteEndpoint(String name);

    /**
     * Empty when the package has no endpoint of that name.
     */
    Optional<Endpoint> getEndpoint(String name);

    Collection<Endpoint> getEndpoints();
}
