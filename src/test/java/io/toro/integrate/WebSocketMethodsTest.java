package io.toro.integrate;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Type;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.messaging.converter.MappingJackson2MessageConverter;
import org.springframework.messaging.simp.stomp.StompFrameHandler;
import org.springframework.messaging.simp.stomp.StompHeaders;
import org.springframework.messaging.simp.stomp.StompSession;
import org.springframework.messaging.simp.stomp.StompSessionHandlerAdapter;
import org.springframework.web.socket.client.standard.StandardWebSocketClient;
import org.springframework.web.socket.messaging.WebSocketStompClient;

class WebSocketMethodsTest {

    private static ESBServer server;

    @BeforeAll
    static void start() throws Exception {
        Path ws = TestServer.emptyHome().resolve("packages/ws");
        TestServer.write(ws.resolve("conf/package.xml").toFile(), "<esb-package id=\"ws\"/>");
        TestServer.write(ws.resolve("code/ws/Send.groovy").toFile(), "'/topic/x'.sendWSMessage('hello')\n'/topic/x'.sendWSMessage([n: 1])\n");
        server = TestServer.start();
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    @Test
    void aStompSubscriberGetsTheMessagesThatScriptsSend() throws Throwable {
        WebSocketStompClient client = new WebSocketStompClient(new StandardWebSocketClient());
        client.setMessageConverter(new MappingJackson2MessageConverter());
        StompSession session = client.connect("ws://localhost:" + server.getPort() + "/ws", new StompSessionHandlerAdapter() {
        }).get(10, TimeUnit.SECONDS);
        BlockingQueue<Object> received = new LinkedBlockingQueue<>();
        session.subscribe("/topic/x", new StompFrameHandler() {
            @Override
            public Type getPayloadType(StompHeaders headers) {
                return Map.class;
            }

            @Override
            public void handleFrame(StompHeaders headers, Object payload) {
                received.add(payload);
            }
        });
        Thread.sleep(500);
        CoreMethods.invoke("ws", "groovy:ws.Send", new HashMap<>());
        assertEquals(Map.of("message", "hello"), received.poll(10, TimeUnit.SECONDS));
        assertEquals(Map.of("n", 1), received.poll(10, TimeUnit.SECONDS));
        session.disconnect();
    }
}
