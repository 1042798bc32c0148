package io.toro.integrate.endpoint;

import io.toro.integrate.core.endpoint.Endpoint;
import io.toro.integrate.core.endpoint.manager.EndpointManager;
import io.toro.integrate.core.esbpackage.manager.PackageManager;
import io.toro.integrate.core.esbpackage.model.ESBPackage;
import io.toro.integrate.core.exception.ToroException;
import io.toro.integrate.core.exception.ToroRuntimeException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

/**
 * Endpoint services over the endpoints in the packages' descriptors. Starting and stopping goes to
 * the endpoint manager registered for the endpoint's type.
 */
@SuppressWarnings("deprecation")
public class PackageEndpointServiceProvider implements EndpointServiceProvider {

    private final PackageManager packageManager;
    private final Map<String, EndpointManager> endpointManagers;

    public PackageEndpointServiceProvider(PackageManager packageManager, Map<String, EndpointManager> endpointManagers) {
        this.packageManager = packageManager;
        this.endpointManagers = endpointManagers;
    }

    @Override
    public EndpointService getEndpointService(ESBPackage esbPackage) {
        return new PackageEndpointService(esbPackage);
    }

    private final class PackageEndpointService implements EndpointService {

        private final ESBPackage esbPackage;

        private PackageEndpointService(ESBPackage esbPackage) {
            this.esbPackage = esbPackage;
        }

        @Override
        public void validateEndpoint(Endpoint endpoint) {
            if (StringUtils.isAnyBlank(endpoint.getType(), endpoint.getName(), endpoint.getService())) {
                throw new IllegalArgumentException("An endpoint needs a type, a name and a service");
            }
        }

        @Override
        public void saveEndpoint(Endpoint endpoint) {
            validateEndpoint(endpoint);
            Optional<Endpoint> previous = getEndpoint(endpoint.getName());
            io.toro.integrate.core.esbpackage.model.Endpoint saved = new io.toro.integrate.core.esbpackage.model.Endpoint(
                    endpoint.getType(), endpoint.getName(), endpoint.getService(), endpoint.isEnabled(),
                    endpoint.isModifiable(), endpoint.getProperties());
            saved.setPackage(esbPackage);
            esbPackage.deleteEndpoint(endpoint.getName());
            esbPackage.addEndpoint(saved);
            save();
            if (previous.isPresent() && previous.get().isEnabled() != endpoint.isEnabled()) {
                if (endpoint.isEnabled()) {
                    startEndpoint(endpoint.getName());
                } else {
                    stopEndpoint(endpoint.getName());
                }
            }
        }

        @Override
        public void startEndpoint(String name) {
            io.toro.integrate.core.esbpackage.model.Endpoint endpoint = find(name);
            try {
                manager(endpoint).startEndpoint(esbPackage, endpoint);
            } catch (ToroException e) {
                endpoint.setStartupError(e);
                endpoint.setStatus(Endpoint.Status.ERROR);
                throw new ToroRuntimeException("Unable to start endpoint [" + name + "]", e);
            }
        }

        @Override
        public void stopEndpoint(String name) {
            io.toro.integrate.core.esbpackage.model.Endpoint endpoint = find(name);
            try {
                manager(endpoint).stopEndpoint(esbPackage, endpoint);
            } catch (ToroException e) {
                throw new ToroRuntimeException("Unable to stop endpoint [" + name + "]", e);
            }
        }

        @Override
        public void deleteEndpoint(String name) {
            if (!find(name).isStopped()) {
                stopEndpoint(name);
            }
            esbPackage.deleteEndpoint(name);
            save();
        }

        @Override
        public Optional<Endpoint> getEndpoint(String name) {
            return Optional.ofNullable(esbPackage.getEndpoint(name));
        }

        @Override
        public Collection<Endpoint> getEndpoints() {
            return new ArrayList<>(esbPackage.getEndpoints());
        }

        private io.toro.integrate.core.esbpackage.model.Endpoint find(String name) {
            io.toro.integrate.core.esbpackage.model.Endpoint endpoint = esbPackage.getEndpoint(name);
            if (endpoint == null) {
                throw new ToroRuntimeException("No such endpoint named '" + name + "' in package '" + esbPackage.getName() + "'");
            }
            return endpoint;
        }

        private EndpointManager manager(io.toro.integrate.core.esbpackage.model.Endpoint endpoint) {
            EndpointManager manager = endpointManagers.get(endpoint.getType());
            if (manager == null) {
                throw new ToroRuntimeException("No endpoint manager for endpoints of type [" + endpoint.getType() + "]");
            }
            return manager;
        }

        private void save() {
            try {
                packageManager.savePackage(esbPackage);
            } catch (ToroException e) {
                throw new ToroRuntimeException("Unable to save the endpoints of package [" + esbPackage.getName() + "]", e);
            }
        }
    }
}
