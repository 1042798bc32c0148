/*
 * Keeps a registry, shared across threads, of one Jabber connection per endpoint key. Endpoints
 * are matched only by that key, so two endpoint objects with the same key share one slot.
 */
package io.toro.integrate.core.jabber;

import io.toro.integrate.core.esbpackage.model.Endpoint;
import io.toro.integrate.core.jabber.model.JabberConnection;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The connections of the started {@code jabber} endpoints, by endpoint key.
 */
@SuppressWarnings("deprecation")
public class JabberConnectionManager {

    /**
     * The map is a ConcurrentHashMap, so a null endpoint key throws NullPointerException instead
     * of being stored.
     */
    private final Map<String, JabberConnection> connections = new ConcurrentHashMap<>();

    /** @return the connection of the endpoint, or null when it has none */
    public JabberConnection getConnection(Endpoint endpoint) {
        return connections.get(endpoint.getEndpointKey());
    }

    public void addConnection(Endpoint endpoint, JabberConnection connection) {
        // Adding under a key that is already present replaces the earlier connection without
        // closing it.
        connections.put(endpoint.getEndpointKey(), connection);
    }

    public JabberConnection removeConnection(Endpoint endpoint) {
        // Returns the connection that was removed, or null when the endpoint had none.
        return connections.remove(endpoint.getEndpointKey());
    }
}
