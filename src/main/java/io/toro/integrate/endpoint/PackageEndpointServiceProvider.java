/*
 * Reacts to package events and hands out per-package EndpointService objects that edit the
 * package's endpoint list and pass starts and stops to the ESBEndpointManager. The service keeps
 * no state of its own beyond the package: status and startup errors live on the endpoint objects,
 * and saveEndpoint and deleteEndpoint persist the changed package through the PackageManager.
 * postHandle runs after a package starts or stops and goes through the same service, so event
 * handling and direct calls share one path.
 */
package io.toro.integrate.endpoint;

import io.toro.integrate.core.endpoint.Endpoint;
import io.toro.integrate.core.endpoint.manager.ESBEndpointManager;
import io.toro.integrate.core.esbpackage.event.PackageEventListener;
import io.toro.integrate.core.esbpackage.manager.PackageManager;
import io.toro.integrate.core.esbpackage.model.ESBPackage;
import io.toro.integrate.core.exception.ToroException;
import io.toro.integrate.core.exception.ToroRuntimeException;
import io.toro.integrate.core.ipackage.Package;
import io.toro.integrate.core.util.ESBLogger;
import io.toro.integrate.core.web.action.model.EndpointModel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.validation.BeanPropertyBindingResult;
import org.springframework.validation.Errors;
import org.springframework.validation.ObjectError;

/**
 * Endpoint services over the endpoints in the packages' descriptors. Starting and stopping goes to
 * the endpoint manager registered for the endpoint's type. A started package starts its enabled
 * endpoints; a stopped one stops them.
 */
@SuppressWarnings("deprecation")
public class PackageEndpointServiceProvider implements EndpointServiceProvider, PackageEventListener {

    private static final ESBLogger logger = new ESBLogger(PackageEndpointServiceProvider.class);

    private final PackageManager packageManager;
    private final ESBEndpointManager esbEndpointManager;

    public PackageEndpointServiceProvider(PackageManager packageManager, ESBEndpointManager esbEndpointManager) {
        this.packageManager = packageManager;
        this.esbEndpointManager = esbEndpointManager;
    }

    @Override
    public void postHandle(ESBPackage esbPackage, Package.Event packageEvent) {
        EndpointService endpointService = getEndpointService(esbPackage);
        // The loop runs over a copy, so the package's list may change during the loop without
        // affecting which endpoints are visited.
        for (io.toro.integrate.core.esbpackage.model.Endpoint endpoint : new ArrayList<>(esbPackage.getEndpoints())) {
            try {
                // Other events leave the endpoints alone, and a stop is sent only to endpoints
                // that are running.
                if (packageEvent == Package.Event.STARTED && endpoint.isEnabled()) {
                    endpointService.startEndpoint(endpoint.getName());
                } else if (packageEvent == Package.Event.STOPPED && isRunning(endpoint)) {
                    endpointService.stopEndpoint(endpoint.getName());
                }
            } catch (ToroRuntimeException e) {
                // A failure on one endpoint is logged with its cause's message, and the loop goes
                // on to the next.
                logger.error("{}: {}", e.getMessage(), e.getCause() == null ? "" : e.getCause().getMessage());
            }
        }
    }

    private static boolean isRunning(Endpoint endpoint) {
        // Any status other than STOPPED or ERROR counts as running, so an endpoint that failed to
        // start is not stopped again.
        return endpoint.getStatus() != Endpoint.Status.STOPPED && endpoint.getStatus() != Endpoint.Status.ERROR;
    }

    @Override
    public EndpointService getEndpointService(ESBPackage esbPackage) {
        // A new service is made on every call; it holds only the package.
        return new PackageEndpointService(esbPackage);
    }

    private final class PackageEndpointService implements EndpointService {

        private final ESBPackage esbPackage;

        private PackageEndpointService(ESBPackage esbPackage) {
            this.esbPackage = esbPackage;
        }

        @Override
        public void validateEndpoint(Endpoint endpoint) {
            // The endpoint is copied into the EndpointModel the endpoint manager validates, with
            // its properties in a new map so validation works on a copy.
            EndpointModel model = new EndpointModel(esbPackage.getName());
            model.setEndpointName(endpoint.getName());
            model.setEndpointType(endpoint.getType());
            model.setServiceName(endpoint.getService());
            model.setEnabled(endpoint.isEnabled());
            model.setProperties(new LinkedHashMap<>(endpoint.getProperties()));
            Errors errors = esbEndpointManager.validateEndpointAndReturn(esbPackage, model,
                    new BeanPropertyBindingResult(model, "endpoint"));
            if (errors.hasErrors()) {
                // All messages are joined with "; ", so two errors give "Endpoint [a] is not
                // valid: first; second".
                throw new IllegalArgumentException("Endpoint [" + endpoint.getName() + "] is not valid: " + errors.getAllErrors()
                        .stream().map(ObjectError::getDefaultMessage).collect(Collectors.joining("; ")));
            }
        }

        @Override
        public void saveEndpoint(Endpoint endpoint) {
            // Validation comes first, so an invalid endpoint leaves the package and any running
            // endpoint untouched.
            validateEndpoint(endpoint);
            io.toro.integrate.core.esbpackage.model.Endpoint saved = esbPackage.getEndpoint(endpoint.getName());
            if (saved == null) {
                saved = new io.toro.integrate.core.esbpackage.model.Endpoint();
                saved.setName(endpoint.getName());
                saved.setPackage(esbPackage);
                esbPackage.addEndpoint(saved);
            } else if (isRunning(saved)) {
                stopEndpoint(endpoint.getName());
            }
            saved.setType(endpoint.getType());
            saved.setService(endpoint.getService());
            saved.setEnabled(endpoint.isEnabled());
            saved.setModifiable(endpoint.isModifiable());
            saved.setProperties(endpoint.getProperties());
            // the core package is built in code: its endpoints change while the server runs
            if (!esbPackage.isCorePackage()) {
                save();
            }
            // It starts only when the package itself is started, even if that start had errors; in
            // a stopped package it waits for the STARTED event.
            if (saved.isEnabled() && (esbPackage.isStarted() || esbPackage.isStartedWithError())) {
                startEndpoint(endpoint.getName());
            }
        }

        @Override
        public void startEndpoint(String name) {
            io.toro.integrate.core.esbpackage.model.Endpoint endpoint = find(name);
            try {
                // The previous startup error is cleared first, so a successful start leaves none
                // behind.
                endpoint.setStartupError(null);
                esbEndpointManager.startEndpoint(esbPackage, endpoint);
            } catch (ToroException e) {
                // On failure the error is kept on the endpoint and its status set to ERROR before
                // the unchecked exception reaches the caller.
                endpoint.setStartupError(e);
                endpoint.setStatus(Endpoint.Status.ERROR);
                throw new ToroRuntimeException("Unable to start endpoint [" + name + "]", e);
            }
        }

        @Override
        public void stopEndpoint(String name) {
            io.toro.integrate.core.esbpackage.model.Endpoint endpoint = find(name);
            try {
                esbEndpointManager.stopEndpoint(esbPackage, endpoint);
            } catch (ToroException e) {
                throw new ToroRuntimeException("Unable to stop endpoint [" + name + "]", e);
            }
        }

        @Override
        public void deleteEndpoint(String name) {
            // A running endpoint is stopped before it leaves the package; an unknown name throws
            // from find before anything changes.
            if (isRunning(find(name))) {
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
            // A copy, so callers can't change the package's list through it.
            return new ArrayList<>(esbPackage.getEndpoints());
        }

        private io.toro.integrate.core.esbpackage.model.Endpoint find(String name) {
            io.toro.integrate.core.esbpackage.model.Endpoint endpoint = esbPackage.getEndpoint(name);
            if (endpoint == null) {
                // Every by-name operation except getEndpoint fails this way on an unknown name.
                throw new ToroRuntimeException("No such endpoint named '" + name + "' in package '" + esbPackage.getName() + "'");
            }
            return endpoint;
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
