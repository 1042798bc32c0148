/*
 * Starts a test server with a package "ws" holding two Groovy scripts and checks that their
 * messages reach STOMP clients connected at /ws. One script sends to a topic; the other saves a
 * user and sends to that user's private queue. connect opens a session, anonymous or with a login,
 * and subscribe queues every payload it receives, decoded as a map. Each test invokes a script and
 * polls the queues with timeouts. The expected maps show that a sent string arrives wrapped as
 * {"message": text}, while a sent map arrives as it is.
 */
package io.toro.integrate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Type;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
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
import org.springframework.util.concurrent.ListenableFuture;
import org.springframework.web.socket.WebSocketHttpHeaders;
import org.springframework.web.socket.client.standard.StandardWebSocketClient;
import org.springframework.web.socket.messaging.WebSocketStompClient;

class WebSocketMethodsTest {

    private static ESBServer server;

    @BeforeAll
    static void start() throws Exception {
        Path ws = TestServer.emptyHome().resolve("packages/ws");
        TestServer.write(ws.resolve("conf/package.xml").toFile(), "<esb-package id=\"ws\"/>");
        // Sends a string, then a map, to one topic; the test expects them in that order, as
        // {"message": "hello"} and then {"n": 1}.
        TestServer.write(ws.resolve("code/ws/Send.groovy").toFile(), "'/topic/x'.sendWSMessage('hello')\n'/topic/x'.sendWSMessage([n: 1])\n");
        // Saves a user built from JSON, then sends a text to that user's private queue.
        TestServer.write(ws.resolve("code/ws/Private.groovy").toFile(), "io.toro.gloop.object.property.GloopObject.fromJson("
                + "'{\"username\":\"anna\",\"password\":\"secret\",\"displayName\":\"Ann\",\"emailAddress\":\"ann@example.com\",\"enabled\":true}').saveUser()\n'/queue/private'.sendWSMessage('anna', 'for-anna')\n");
        server = TestServer.start();
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    /**
     * The login and passcode travel in the STOMP CONNECT headers rather than the HTTP handshake,
     * and null for both gives an anonymous session. The Jackson converter turns JSON payloads into
     * the type that getPayloadType names. The future is returned without waiting, so callers can
     * start several connects at once.
     */
    private static ListenableFuture<StompSession> connect(String login, String passcode, StompSessionHandlerAdapter handler) {
        WebSocketStompClient client = new WebSocketStompClient(new StandardWebSocketClient());
        client.setMessageConverter(new MappingJackson2MessageConverter());
        StompHeaders headers = new StompHeaders();
        headers.setLogin(login);
        headers.setPasscode(passcode);
        // The cast picks the connect overload that takes both handshake headers and STOMP headers.
        return client.connect("ws://localhost:" + server.getPort() + "/ws", (WebSocketHttpHeaders) null, headers, handler);
    }

    private static BlockingQueue<Object> subscribe(StompSession session, String destination) throws Exception {
        BlockingQueue<Object> received = new LinkedBlockingQueue<>();
        session.subscribe(destination, new StompFrameHandler() {
            @Override
            public Type getPayloadType(StompHeaders headers) {
                // Every frame is decoded as a Map, which is why the tests compare against Map.of
                // values.
                return Map.class;
            }

            @Override
            public void handleFrame(StompHeaders headers, Object payload) {
                received.add(payload);
            }
        });
        // The subscription is sent without waiting for a receipt, so the pause gives the server
        // time to register it; a message sent before that could be missed.
        Thread.sleep(500);
        return received;
    }

    @Test
    void aStompSubscriberGetsTheMessagesThatScriptsSend() throws Throwable {
        StompSession session = connect(null, null, new StompSessionHandlerAdapter() {
        }).get(10, TimeUnit.SECONDS);
        BlockingQueue<Object> received = subscribe(session, "/topic/x");
        CoreMethods.invoke("ws", "groovy:ws.Send", new HashMap<>());
        // poll waits up to ten seconds and gives null on timeout, so a missing message fails the
        // equality check.
        assertEquals(Map.of("message", "hello"), received.poll(10, TimeUnit.SECONDS));
        assertEquals(Map.of("n", 1), received.poll(10, TimeUnit.SECONDS));
        session.disconnect();
    }

    @Test
    void aClientThatLogsInAsAUserGetsThatUsersMessages() throws Throwable {
        StompSession anonymous = connect(null, null, new StompSessionHandlerAdapter() {
        }).get(10, TimeUnit.SECONDS);
        // An anonymous session subscribed to a user destination; the final check shows that it
        // never receives the user's message.
        BlockingQueue<Object> notForAnonymous = subscribe(anonymous, "/user/queue/private");
        // This first run creates the user so that the later logins succeed. Its message is sent
        // before any session of that user has subscribed, so no queue here should see it.
        CoreMethods.invoke("ws", "groovy:ws.Private", new HashMap<>());
        List<ListenableFuture<StompSession>> connecting = new ArrayList<>();
        // Eight sessions log in as the same user, and every connect is started before any is
        // awaited; each session must get its own copy of the message.
        for (int i = 0; i < 8; i++) {
            connecting.add(connect("anna", "secret", new StompSessionHandlerAdapter() {
            }));
        }
        List<BlockingQueue<Object>> forAnna = new ArrayList<>();
        for (ListenableFuture<StompSession> anna : connecting) {
            // Sessions are awaited and subscribed one at a time, and each subscribe pauses for
            // half a second.
            forAnna.add(subscribe(anna.get(10, TimeUnit.SECONDS), "/user/queue/private"));
        }
        // The second run comes after all eight subscriptions, so each queue's first message is
        // this one.
        CoreMethods.invoke("ws", "groovy:ws.Private", new HashMap<>());
        for (BlockingQueue<Object> session : forAnna) {
            assertEquals(Map.of("message", "for-anna"), session.poll(10, TimeUnit.SECONDS));
        }
        // A short wait is enough here, since no message is expected.
        assertNull(notForAnonymous.poll(500, TimeUnit.MILLISECONDS));

        BlockingQueue<String> errors = new LinkedBlockingQueue<>();
        // A wrong passcode makes the server answer with an ERROR frame, which reaches this
        // handler's handleFrame with the reason in the message header; the connect future is never
        // awaited.
        connect("anna", "wrong", new StompSessionHandlerAdapter() {
            @Override
            public void handleFrame(StompHeaders headers, Object payload) {
                errors.add(headers.getFirst("message"));
            }
        });
        assertTrue(errors.poll(10, TimeUnit.SECONDS).contains("Wrong login or passcode for [anna]"));
    }
}
