/*
 * Routes every endpoint operation to the EndpointManager registered for the endpoint's type
 * string. After each successful start, enable, disable, stop or delete, it tells every registered
 * EndpointEventListener which event happened. Validation checks the three required model fields
 * itself, then lets the type's manager add its own errors. The accepts queries ask every manager
 * and answer true as soon as one accepts.
 */
package io.toro.integrate.core.endpoint.manager;

import io.toro.integrate.core.endpoint.event.EndpointEventListener;
import io.toro.integrate.core.esbpackage.model.ESBPackage;
import io.toro.integrate.core.esbpackage.model.Endpoint;
import io.toro.integrate.core.exception.ToroException;
import io.toro.integrate.core.service.Service;
import io.toro.integrate.core.service.ServiceGroup;
import io.toro.integrate.core.util.ESBLogger;
import io.toro.integrate.core.web.action.model.EndpointModel;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.springframework.validation.Errors;

/**
 * The registry of the endpoint managers by endpoint type: each call goes to the manager of the
 * endpoint's type, and the endpoint event listeners hear of each change.
 */
@SuppressWarnings("deprecation")
public class DefaultESBEndpointManager implements ESBEndpointManager {

    private static final ESBLogger logger = new ESBLogger(DefaultESBEndpointManager.class);

    /**
     * Kept as passed in, not copied, so the registry is whatever map the caller built. Keys are
     * compared as exact strings, so "JMS-Listener" would not find a manager stored under
     * "jms-listener".
     */
    private final Map<String, EndpointManager> endpointManagers;
    /**
     * A copy-on-write list lets postHandle iterate a snapshot, so a listener added or removed
     * during notification neither breaks the loop nor changes the current round.
     */
    private final List<EndpointEventListener> listeners = new CopyOnWriteArrayList<>();

    public DefaultESBEndpointManager(Map<String, EndpointManager> endpointManagers) {
        this.endpointManagers = endpointManagers;
    }

    @Override
    public EndpointManager getEndpointManager(String type) {
        // The null check avoids asking the map for a null key, which some Map implementations
        // refuse; a type with no entry also gives null.
        return type == null ? null : endpointManagers.get(type);
    }

    /**
     * Turns a missing manager into a ToroException. For example, type "ftp" with no entry fails
     * with "No endpoint manager for endpoints of type [ftp]", and a null type fails the same way
     * with [null].
     */
    private EndpointManager require(String type) throws ToroException {
        EndpointManager manager = getEndpointManager(type);
        if (manager == null) {
            throw new ToroException("No endpoint manager for endpoints of type [" + type + "]");
        }
        return manager;
    }

    @Override
    public Errors validateEndpointAndReturn(ESBPackage esbPackage, EndpointModel endpointModel, Errors errors) {
        // Reads each value through Errors, so it checks the bound target's field; null, empty or
        // whitespace-only values each get their own field error.
        for (String field : new String[] {"endpointName", "endpointType", "serviceName"}) {
            if (StringUtils.isBlank((String) errors.getFieldValue(field))) {
                errors.rejectValue(field, "endpoint.required", field + " is required");
            }
        }
        // An unknown type adds no error of its own here: the type only has to be non-blank, and
        // only a known type gets its manager's extra checks.
        EndpointManager manager = getEndpointManager(endpointModel.getEndpointType());
        if (manager != null) {
            manager.validateEndpoint(esbPackage, endpointModel, errors);
        }
        return errors;
    }

    @Override
    public void validateEndpoint(ESBPackage esbPackage, EndpointModel endpoint, Errors errors) {
        validateEndpointAndReturn(esbPackage, endpoint, errors);
    }

    @Override
    public Endpoint saveEndpoint(ESBPackage esbPackage, EndpointModel endpoint) throws ToroException {
        return require(endpoint.getEndpointType()).saveEndpoint(esbPackage, endpoint);
    }

    @Override
    public void startEndpoint(ESBPackage esbPackage, Endpoint endpoint) throws ToroException {
        // The manager acts first; if it throws, postHandle is never reached, so listeners only
        // hear of changes that completed.
        require(endpoint.getType()).startEndpoint(esbPackage, endpoint);
        postHandle(endpoint, io.toro.integrate.core.endpoint.Endpoint.Event.STARTED);
    }

    @Override
    public void enableEndpoint(ESBPackage esbPackage, Endpoint endpoint) throws ToroException {
        require(endpoint.getType()).enableEndpoint(esbPackage, endpoint);
        postHandle(endpoint, io.toro.integrate.core.endpoint.Endpoint.Event.ENABLED);
    }

    @Override
    public void disableEndpoint(ESBPackage esbPackage, Endpoint endpoint) throws ToroException {
        require(endpoint.getType()).disableEndpoint(esbPackage, endpoint);
        postHandle(endpoint, io.toro.integrate.core.endpoint.Endpoint.Event.DISABLED);
    }

    @Override
    public void stopEndpoint(ESBPackage esbPackage, Endpoint endpoint) throws ToroException {
        require(endpoint.getType()).stopEndpoint(esbPackage, endpoint);
        postHandle(endpoint, io.toro.integrate.core.endpoint.Endpoint.Event.STOPPED);
    }

    @Override
    public void deleteEndpoint(ESBPackage esbPackage, Endpoint endpoint) throws ToroException {
        require(endpoint.getType()).deleteEndpoint(esbPackage, endpoint);
        postHandle(endpoint, io.toro.integrate.core.endpoint.Endpoint.Event.DELETED);
    }

    @Override
    public boolean acceptsServiceGroup(ServiceGroup serviceGroup) throws ToroException {
        for (EndpointManager manager : endpointManagers.values()) {
            if (manager.acceptsServiceGroup(serviceGroup)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean acceptsService(ServiceGroup serviceGroup, Service service) throws ToroException {
        for (EndpointManager manager : endpointManagers.values()) {
            if (manager.acceptsService(serviceGroup, service)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean acceptsService(ServiceGroup serviceGroup, Service service, HttpServletRequest request) {
        // Unlike the two overloads above, this one declares no checked exception and uses
        // anyMatch, which stops at the first manager that accepts.
        return endpointManagers.values().stream().anyMatch(manager -> manager.acceptsService(serviceGroup, service, request));
    }

    @Override
    public void addEndpointEventListener(EndpointEventListener endpointEventListener) {
        listeners.add(endpointEventListener);
    }

    @Override
    public void removeEndpointEventListener(EndpointEventListener endpointEventListener) {
        listeners.remove(endpointEventListener);
    }

    /**
     * A listener's ToroException is logged and the loop moves on, so one failing listener neither
     * hides the event from later listeners nor undoes the endpoint change; other exceptions are
     * not caught here and reach the caller.
     */
    private void postHandle(Endpoint endpoint, io.toro.integrate.core.endpoint.Endpoint.Event event) {
        for (EndpointEventListener listener : listeners) {
            try {
                listener.postHandle(endpoint, event);
            } catch (ToroException e) {
                logger.error("Endpoint listener failed after {} of [{}]: {}", event, endpoint.getName(), e.getMessage());
            }
        }
    }
}
