/*
 * Sets up STOMP messaging for the root context. It enables an in-memory broker, leaves the
 * WebSocket handshake to Jetty, and checks each CONNECT frame that carries a login against the
 * permission manager, rejecting the frame on a mismatch. A separate event listener republishes
 * connect events whose user arrived only in the message headers, so user destinations can reach
 * that session.
 */
package io.toro.integrate;

import io.toro.integrate.core.permissions.model.User;
import io.toro.integrate.core.permissions.service.PermissionManager;
import io.toro.integrate.core.web.StompWebSocketEndpoint;

import java.security.Principal;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.event.EventListener;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessageChannel;
import org.springframework.messaging.MessagingException;
import org.springframework.messaging.simp.SimpMessageHeaderAccessor;
import org.springframework.messaging.simp.config.ChannelRegistration;
import org.springframework.messaging.simp.config.MessageBrokerRegistry;
import org.springframework.messaging.simp.stomp.StompCommand;
import org.springframework.messaging.simp.stomp.StompHeaderAccessor;
import org.springframework.messaging.support.ChannelInterceptorAdapter;
import org.springframework.messaging.support.MessageHeaderAccessor;
import org.springframework.web.socket.config.annotation.AbstractWebSocketMessageBrokerConfigurer;
import org.springframework.web.socket.config.annotation.EnableWebSocketMessageBroker;
import org.springframework.web.socket.config.annotation.StompEndpointRegistry;
import org.springframework.web.socket.messaging.SessionConnectedEvent;

/**
 * The STOMP message broker of the root context: a simple broker for {@code /topic}, {@code /queue}
 * and {@code /user} destinations, whose messaging template {@code WebSocketMethods} sends with.
 * Clients connect to {@link StompWebSocketEndpoint}; one that connects with the {@code login} and
 * {@code passcode} of a user of the permission manager is that user's session, one with no login
 * stays anonymous.
 */
@Configuration
@EnableWebSocketMessageBroker
public class WebSocketConfiguration extends AbstractWebSocketMessageBrokerConfigurer {

    @Autowired
    private PermissionManager permissionManager;

    @Autowired
    private ApplicationEventPublisher publisher;

    @Override
    public void configureMessageBroker(MessageBrokerRegistry registry) {
        // The simple broker keeps subscriptions in memory and forwards messages only to clients
        // connected to this server.
        registry.enableSimpleBroker("/topic", "/queue");
        // A destination such as /user/queue/x is turned into that user's own session destination,
        // resolved by the principal's name.
        registry.setUserDestinationPrefix("/user");
    }

    /** Jetty's WebSocket container makes the handshake (StompWebSocketEndpoint); this adds the STOMP handler. */
    @Override
    public void registerStompEndpoints(StompEndpointRegistry registry) {
        // The handler returns false, so Spring never completes a handshake on this path.
        registry.addEndpoint(StompWebSocketEndpoint.PATH).setHandshakeHandler((request, response, handler, attributes) -> false);
    }

    /**
     * The STOMP handler keeps a CONNECT's user for the session only after handing the CONNECT on, so
     * the CONNECTED reply may go out first with no user; the user registry then learns it from the
     * user that the CONNECT_ACK holds.
     */
    @EventListener
    public void onConnected(SessionConnectedEvent event) {
        Principal user = SimpMessageHeaderAccessor.getUser(event.getMessage().getHeaders());
        // The republished event carries a user. When this listener receives it again,
        // event.getUser() is not null, so it is not republished a second time.
        if (event.getUser() == null && user != null) {
            publisher.publishEvent(new SessionConnectedEvent(event.getSource(), event.getMessage(), user));
        }
    }

    @Override
    public void configureClientInboundChannel(ChannelRegistration registration) {
        registration.setInterceptors(new ChannelInterceptorAdapter() {
            @Override
            public Message<?> preSend(Message<?> message, MessageChannel channel) {
                StompHeaderAccessor accessor = MessageHeaderAccessor.getAccessor(message, StompHeaderAccessor.class);
                // Frames other than CONNECT, and CONNECT frames with no login, pass through
                // unchanged, which keeps anonymous sessions possible.
                if (accessor != null && accessor.getCommand() == StompCommand.CONNECT && accessor.getLogin() != null) {
                    User user = permissionManager.findUser(accessor.getLogin(), accessor.getPasscode());
                    if (user == null) {
                        // Throwing from preSend rejects the frame, so a known login with a wrong
                        // passcode fails the same way as an unknown login.
                        throw new MessagingException(message, "Wrong login or passcode for [" + accessor.getLogin() + "]");
                    }
                    // Principal's only abstract method is getName, so the method reference makes a
                    // principal named by the username. /user destinations resolve against that
                    // name.
                    accessor.setUser((Principal) user::getUsername);
                }
                return message;
            }
        });
    }
}
