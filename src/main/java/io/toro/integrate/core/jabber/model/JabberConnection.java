/*
 * Builds the connection settings from a loose map and then connects and logs in inside the
 * constructor. A successfully constructed object is therefore already authenticated. On failure it
 * disconnects and reports the error as a ToroException that names the connection. Once built, it
 * can send chat messages to any Jabber id.
 */
package io.toro.integrate.core.jabber.model;

import io.toro.integrate.core.exception.ToroException;

import java.io.IOException;
import java.util.Map;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.chat.ChatManager;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;

/**
 * A connection to an XMPP server, logged in when it is made. Its configuration: {@code serviceName}
 * (the XMPP domain), {@code username}, {@code password}, and the server's {@code host} and
 * {@code port} when they are not those of the domain.
 */
public class JabberConnection extends XMPPTCPConnection {

    private final String name;

    public JabberConnection(String name, Map<?, ?> configuration) throws ToroException {
        // The configuration is built in a static helper because it must exist before the
        // superclass constructor runs, when no instance method can be called yet.
        super(configure(configuration));
        this.name = name;
        try {
            connect();
            login();
        } catch (SmackException | IOException | XMPPException e) {
            // Disconnecting here releases whatever connect() may already have opened before login
            // failed, because the half-built object is never returned to a caller.
            disconnect();
            throw new ToroException("Jabber connection [" + name + "] failed: " + e.getMessage(), e);
        }
    }

    private static XMPPTCPConnectionConfiguration configure(Map<?, ?> configuration) {
        XMPPTCPConnectionConfiguration.Builder builder = XMPPTCPConnectionConfiguration.builder()
                .setServiceName(String.valueOf(configuration.get("serviceName")))
                .setUsernameAndPassword(String.valueOf(configuration.get("username")), String.valueOf(configuration.get("password")));
        // Host and port are set only when they are present, so without them the server is located
        // from the service name alone.
        if (configuration.get("host") != null) {
            builder.setHost(String.valueOf(configuration.get("host")));
        }
        if (configuration.get("port") != null) {
            // The port may arrive as a number or as text, because it is read through its string
            // form; text that is not an integer throws NumberFormatException.
            builder.setPort(Integer.parseInt(String.valueOf(configuration.get("port"))));
        }
        return builder.build();
    }

    public String getName() {
        return name;
    }

    /** Sends a chat message to the given Jabber id. */
    public void sendMessage(String jid, String message) throws SmackException.NotConnectedException {
        // Each call opens a new chat with the id through this connection's ChatManager and sends
        // one message; it fails if the connection has been dropped.
        ChatManager.getInstanceFor(this).createChat(jid).sendMessage(message);
    }
}
