package io.toro.integrate.core.endpoint;

/**
 * The endpoint class that endpoint models are read into.
 */
public class EndpointImpl extends io.toro.integrate.core.esbpackage.model.Endpoint {

    /** @return a builder filled from the given endpoint. */
    @SuppressWarnings("deprecation")
    public static Builder builder(Endpoint endpoint) {
        return new Builder().type(endpoint.getType()).name(endpoint.getName()).service(endpoint.getService())
                .enabled(endpoint.isEnabled()).modifiable(endpoint.isModifiable()).status(endpoint.getStatus())
                .properties(endpoint.getProperties()).parentPackage(endpoint.getPackage());
    }

    public static class Builder extends io.toro.integrate.core.esbpackage.model.Endpoint.Builder<Builder> {
    }
}
