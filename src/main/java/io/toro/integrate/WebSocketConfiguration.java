package io.toro.integrate;

import io.toro.integrate.core.web.StompWebSocketEndpoint;

import org.springframework.context.annotation.Configuration;
import org.springframework.messaging.simp.config.MessageBrokerRegistry;
import org.springframework.web.socket.config.annotation.AbstractWebSocketMessageBrokerConfigurer;
import org.springframework.web.socket.config.annotation.EnableWebSocketMessageBroker;
import org.springframework.web.socket.config.annotation.StompEndpointRegistry;

/**
 * The STOMP message broker of the root context: a simple broker for {@code /topic}, {@code /queue}
 * and {@code /user} destinations, whose messaging template {@code WebSocketMethods} sends with.
 * Clients connect to {@link StompWebSocketEndpoint}.
 */
@Configuration
@EnableWebSocketMessageBroker
public class WebSocketConfiguration extends AbstractWebSocketMessageBrokerConfigurer {

    @Override
    public void configureMessageBroker(MessageBrokerRegistry registry) {
        registry.enableSimpleBroker("/topic", "/queue");
        registry.setUserDestinationPrefix("/user");
    }

    /** Jetty's WebSocket container makes the handshake (StompWebSocketEndpoint); this adds the STOMP handler. */
    @Override
    public void registerStompEndpoints(StompEndpointRegistry registry) {
        registry.addEndpoint(StompWebSocketEndpoint.PATH).setHandshakeHandler((request, response, handler, attributes) -> false);
    }
}
