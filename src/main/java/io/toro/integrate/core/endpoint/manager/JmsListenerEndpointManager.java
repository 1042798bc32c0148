/*
 * Runs one Spring DefaultMessageListenerContainer per started endpoint, keyed by the endpoint key.
 * Start builds the container from the endpoint properties; stop shuts it down and forgets it.
 * Validation and start share the same acknowledgement parsing, so a value accepted by
 * validateEndpoint is also accepted at start.
 */
package io.toro.integrate.core.endpoint.manager;

import io.toro.integrate.core.broker.AcknowledgementMode;
import io.toro.integrate.core.esbpackage.model.ESBPackage;
import io.toro.integrate.core.esbpackage.model.Endpoint;
import io.toro.integrate.core.exception.ToroException;
import io.toro.integrate.core.jms.TemplateJmsPublisher;
import io.toro.integrate.core.web.action.model.EndpointModel;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.jms.ConnectionFactory;
import javax.jms.MessageListener;
import javax.jms.Session;

import org.springframework.jms.listener.DefaultMessageListenerContainer;
import org.springframework.validation.Errors;

/**
 * Listens on the queue or topic of each started {@code jms-listener} endpoint
 * ({@code destinationType}, {@code destinationName}, {@code acknowledgement} mode, {@code transacted})
 * and runs the endpoint's service with each {@code message}; a service that fails leaves its
 * message unacknowledged, so the broker delivers it again.
 */
@SuppressWarnings("deprecation")
public class JmsListenerEndpointManager extends AbstractEndpointManager {

    public static final String TYPE = "jms-listener";
    private static final String NO_DESTINATION = "A jms-listener endpoint needs the property destinationName";

    private final ConnectionFactory connectionFactory;
    /**
     * Holds at most one tracked container per endpoint key, and stopEndpoint can find a container
     * only through this map.
     */
    private final Map<String, DefaultMessageListenerContainer> containers = new ConcurrentHashMap<>();

    public JmsListenerEndpointManager(ConnectionFactory connectionFactory) {
        this.connectionFactory = connectionFactory;
    }

    @Override
    public void validateEndpoint(ESBPackage esbPackage, EndpointModel endpoint, Errors errors) {
        if (endpoint.getProperty("destinationName") == null) {
            errors.reject("endpoint.jms", NO_DESTINATION);
        }
        try {
            // Parsed only to see whether it fails; the resulting mode is discarded here.
            acknowledgementMode(endpoint.getProperty("acknowledgement"));
        } catch (ToroException e) {
            errors.reject("endpoint.jms", e.getMessage());
        }
    }

    /** @throws ToroException for a value that is no {@link AcknowledgementMode} number */
    private static int acknowledgementMode(String acknowledgement) throws ToroException {
        // A null value means Session.AUTO_ACKNOWLEDGE. Any other text goes through
        // Integer.parseInt, whose NumberFormatException is an IllegalArgumentException and is
        // caught too, so "auto" fails as "No acknowledgement mode auto".
        try {
            return AcknowledgementMode.from(acknowledgement == null ? Session.AUTO_ACKNOWLEDGE : Integer.parseInt(acknowledgement)).getMode();
        } catch (IllegalArgumentException e) {
            throw new ToroException("No acknowledgement mode " + acknowledgement, e);
        }
    }

    @Override
    public void startEndpoint(ESBPackage esbPackage, Endpoint endpoint) throws ToroException {
        endpoint.getESBService();
        // Stopping before building means a restart replaces the old container instead of running
        // two consumers on one destination. It also means a start that then fails on a missing
        // destinationName leaves the endpoint stopped.
        stopEndpoint(esbPackage, endpoint);
        if (endpoint.getProperty("destinationName") == null) {
            throw new ToroException(NO_DESTINATION);
        }
        int acknowledgementMode = acknowledgementMode(endpoint.getProperty("acknowledgement"));
        DefaultMessageListenerContainer container = new DefaultMessageListenerContainer();
        container.setConnectionFactory(connectionFactory);
        container.setDestinationResolver(TemplateJmsPublisher.RESOLVER);
        container.setDestinationName(("topic".equalsIgnoreCase(endpoint.getProperty("destinationType")) ? "topic://" : "queue://")
                + endpoint.getProperty("destinationName"));
        // parseBoolean gives false for null or for anything but "true" in any case.
        container.setSessionTransacted(Boolean.parseBoolean(endpoint.getProperty("transacted")));
        container.setSessionAcknowledgeMode(acknowledgementMode);
        // The service's exception is rethrown unchecked because onMessage declares no checked
        // exceptions; it must escape the listener for the container to treat the delivery as
        // failed.
        container.setMessageListener((MessageListener) message -> {
            Map<String, Object> parameters = new HashMap<>();
            parameters.put("message", message);
            try {
                endpoint.getESBService().invoke(parameters);
            } catch (Exception e) {
                throw new IllegalStateException("Service [" + endpoint.getService() + "] of endpoint [" + endpoint.getEndpointKey()
                        + "] failed: " + e.getMessage(), e);
            }
        });
        // afterPropertiesSet must follow all the setters, because it validates and initializes the
        // container from them; start then begins consuming.
        container.afterPropertiesSet();
        container.start();
        // The container is tracked only once start has returned, so a container whose start threw
        // is not in the map for stopEndpoint to find.
        containers.put(endpoint.getEndpointKey(), container);
        endpoint.setStatus(io.toro.integrate.core.endpoint.Endpoint.Status.STARTED);
    }

    @Override
    public void stopEndpoint(ESBPackage esbPackage, Endpoint endpoint) throws ToroException {
        DefaultMessageListenerContainer container = containers.remove(endpoint.getEndpointKey());
        if (container != null) {
            // The endpoint is marked STOPPED even when no container was running for its key.
            container.shutdown();
        }
        endpoint.setStatus(io.toro.integrate.core.endpoint.Endpoint.Status.STOPPED);
    }
}
