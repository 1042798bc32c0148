/*
 * Registers the /ws WebSocket endpoint on a Jetty context through the javax WebSocket API and
 * hands each connection to Spring's WebSocket handling. register installs the endpoint with the
 * STOMP 1.2, 1.1 and 1.0 subprotocols and sets an instance of this class as its configurator. For
 * each new connection the container calls getEndpointInstance. That method fetches the root Spring
 * context's subProtocolWebSocketHandler bean and wraps it in Spring's standard adapter.
 */
package io.toro.integrate.core.web;

import java.util.List;

import javax.servlet.ServletContext;
import javax.websocket.server.ServerEndpointConfig;

import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.websocket.javax.server.config.JavaxWebSocketServletContainerInitializer;
import org.springframework.web.context.support.WebApplicationContextUtils;
import org.springframework.web.socket.WebSocketHandler;
import org.springframework.web.socket.adapter.standard.StandardWebSocketHandlerAdapter;
import org.springframework.web.socket.adapter.standard.StandardWebSocketSession;

/**
 * The STOMP-over-WebSocket endpoint {@code /ws} of the server's HTTP port: each connection is
 * handed to the root context's STOMP handler, whose simple broker serves {@code /topic},
 * {@code /queue} and {@code /user} destinations to the subscribers.
 */
public final class StompWebSocketEndpoint extends ServerEndpointConfig.Configurator {

    public static final String PATH = "/ws";

    private final ServletContext servletContext;

    /**
     * Private, so instances come only from register, each holding the servlet context it was
     * configured for.
     */
    private StompWebSocketEndpoint(ServletContext servletContext) {
        this.servletContext = servletContext;
    }

    public static void register(ServletContextHandler handler) {
        JavaxWebSocketServletContainerInitializer.configure(handler, (servletContext, container) -> container.addEndpoint(
                ServerEndpointConfig.Builder.create(StandardWebSocketHandlerAdapter.class, PATH)
                        .subprotocols(List.of("v12.stomp", "v11.stomp", "v10.stomp"))
                        .configurator(new StompWebSocketEndpoint(servletContext)).build()));
    }

    @Override
    public <T> T getEndpointInstance(Class<T> endpointClass) {
        // Looked up on every connection, so the root Spring context need only exist by the time a
        // client connects, not when register runs.
        WebSocketHandler stomp = WebApplicationContextUtils.getRequiredWebApplicationContext(servletContext)
                .getBean("subProtocolWebSocketHandler", WebSocketHandler.class);
        // Each connection gets its own adapter and session object; the session starts with no
        // headers, attributes or addresses.
        return endpointClass.cast(new StandardWebSocketHandlerAdapter(stomp, new StandardWebSocketSession(null, null, null, null)));
    }
}
