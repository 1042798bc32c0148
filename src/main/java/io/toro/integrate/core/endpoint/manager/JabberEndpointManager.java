/*
 * Keeps one XMPP connection per started jabber endpoint in the shared JabberConnectionManager,
 * built from the endpoint's key and properties. Every chat on that connection gets a message
 * listener that passes messages to onMessage. Stopping removes the connection and disconnects it.
 */
package io.toro.integrate.core.endpoint.manager;

import io.toro.integrate.core.esbpackage.model.ESBPackage;
import io.toro.integrate.core.esbpackage.model.Endpoint;
import io.toro.integrate.core.exception.ToroException;
import io.toro.integrate.core.jabber.JabberConnectionManager;
import io.toro.integrate.core.jabber.model.JabberConnection;
import io.toro.integrate.core.web.action.model.EndpointModel;

import java.util.HashMap;
import java.util.Map;

import org.jivesoftware.smack.chat.Chat;
import org.jivesoftware.smack.chat.ChatManager;
import org.jivesoftware.smack.packet.Message;
import org.springframework.validation.Errors;

/**
 * Connects each started {@code jabber} endpoint to its XMPP server and runs the endpoint's service
 * with the {@code chat} and the {@code message} of each chat message that has a body.
 */
@SuppressWarnings("deprecation")
public class JabberEndpointManager extends AbstractEndpointManager {

    public static final String TYPE = "jabber";

    private final JabberConnectionManager connections;

    public JabberEndpointManager(JabberConnectionManager connections) {
        this.connections = connections;
    }

    @Override
    public void validateEndpoint(ESBPackage esbPackage, EndpointModel endpoint, Errors errors) {
        // Each missing property adds its own global error, so an endpoint lacking all three gets
        // three errors; an empty string counts as present.
        for (String property : new String[] {"serviceName", "username", "password"}) {
            if (endpoint.getProperty(property) == null) {
                errors.reject("endpoint.jabber", "A jabber endpoint needs the property " + property);
            }
        }
    }

    @Override
    public void startEndpoint(ESBPackage esbPackage, Endpoint endpoint) throws ToroException {
        // Stopping first drops and disconnects any connection left from an earlier start, so a
        // restart never leaves two connections serving the same endpoint.
        stopEndpoint(esbPackage, endpoint);
        JabberConnection connection = new JabberConnection(endpoint.getEndpointKey(), endpoint.getProperties());
        // The chat listener ignores createdLocally, so chats opened from either side get the
        // message listener and run the service.
        ChatManager.getInstanceFor(connection).addChatListener((chat, createdLocally) ->
                chat.addMessageListener((incoming, message) -> onMessage(endpoint, incoming, message)));
        connections.addConnection(endpoint, connection);
        endpoint.setStatus(io.toro.integrate.core.endpoint.Endpoint.Status.STARTED);
    }

    private static void onMessage(Endpoint endpoint, Chat chat, Message message) {
        if (message.getBody() == null) {
            return;
        }
        // The service receives the Smack Chat and Message objects themselves, under the names chat
        // and message; a message whose body is null never reaches it.
        Map<String, Object> parameters = new HashMap<>();
        parameters.put("chat", chat);
        parameters.put("message", message);
        invokeService(endpoint, parameters);
    }

    @Override
    public void stopEndpoint(ESBPackage esbPackage, Endpoint endpoint) throws ToroException {
        JabberConnection connection = connections.removeConnection(endpoint);
        if (connection != null) {
            connection.disconnect();
        }
        // The status becomes STOPPED even when no connection was registered, which lets
        // startEndpoint call this for an endpoint that never ran.
        endpoint.setStatus(io.toro.integrate.core.endpoint.Endpoint.Status.STOPPED);
    }

}
