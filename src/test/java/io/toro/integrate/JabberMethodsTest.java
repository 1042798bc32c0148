/*
 * Runs XMPP messaging through the ESB against an external chat server. A package is written with a
 * jabber endpoint whose service echoes messages, plus a script that sends a direct message, a
 * chat-session message, a group message and a message over a separate connection. A client logged
 * in as a test user puts the body of every chat message it receives into a shared queue, which
 * each test reads with a ten-second timeout. The tests check that scripts deliver their messages,
 * that an incoming message runs the endpoint's service, and that core's chat bot answers its
 * commands once saved with working credentials.
 */
package io.toro.integrate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.toro.gloop.object.property.GloopObject;
import io.toro.integrate.core.endpoint.Endpoint;
import io.toro.integrate.core.exception.ToroException;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.chat.Chat;
import org.jivesoftware.smack.chat.ChatManager;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jivesoftware.smackx.xdata.Form;
import org.jivesoftware.smackx.xdata.packet.DataForm;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Against the prosody server that {@code .ci/prosody start} runs on 127.0.0.1:15222. */
class JabberMethodsTest {

    /**
     * Connection settings spliced into the Groovy map literal of the Send script.
     */
    private static final String SERVER = "serviceName: 'localhost', host: '127.0.0.1', port: '15222'";
    /**
     * Bodies of every chat message the test client receives, in arrival order; shared by all
     * tests, so tests that need only their own replies clear it first.
     */
    private static final BlockingQueue<String> RECEIVED = new LinkedBlockingQueue<>();
    private static ESBServer server;
    private static XMPPTCPConnection ann;

    @BeforeAll
    static void start() throws Exception {
        Path chat = TestServer.emptyHome().resolve("packages/chat");
        TestServer.write(chat.resolve("conf/package.xml").toFile(), "<esb-package id=\"chat\"><endpoints>"
                + "<endpoint type=\"jabber\" name=\"bot\" service=\"groovy:chat.Echo\"><properties><serviceName>localhost</serviceName>"
                + "<host>127.0.0.1</host><port>15222</port><username>bot</username><password>botpass</password></properties>"
                + "</endpoint></endpoints></esb-package>");
        // The echo service replies on the same chat with got followed by the incoming body, e.g.
        // ping gives got ping.
        TestServer.write(chat.resolve("code/chat/Echo.groovy").toFile(), "chat.sendMessage('got ' + message.body)\n");
        // The Send script uses the started bot endpoint for a direct message, a chat session and a
        // group message. It then opens its own connection as bo with the bound password, so a
        // wrong password makes only that last step fail.
        TestServer.write(chat.resolve("code/chat/Send.groovy").toFile(), "'bot'.sendMessage('ann@localhost', 'hello ann')\n"
                + "'bot'.jabberChat('ann@localhost') { it.sendMessage('through a chat') }\n"
                + "'bot'.sendGroupMessage('botty', 'room@conference.localhost', true, 'hello room')\n"
                + "'bo'.createJabberConnection([" + SERVER + ", username: 'bo', password: password]) { it.sendMessage('ann@localhost', 'from bo'); it.disconnect() }\n");
        server = TestServer.start();
        ann = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder().setServiceName("localhost").setHost("127.0.0.1")
                .setPort(15222).setUsernameAndPassword("ann", "annpass").build());
        ann.connect().login();
        // Every chat the client takes part in, whether opened by it or by the other side, gets a
        // listener that queues each message body.
        ChatManager.getInstanceFor(ann).addChatListener((chatted, local) ->
                chatted.addMessageListener((c, message) -> RECEIVED.add(message.getBody())));
    }

    @AfterAll
    static void stop() {
        ann.disconnect();
        server.stop();
    }

    /**
     * Waits up to 10 s for the next body and returns null on timeout, so the assertion fails
     * instead of hanging.
     */
    private static String next() throws InterruptedException {
        return RECEIVED.poll(10, TimeUnit.SECONDS);
    }

    @Test
    void scriptsSendChatAndGroupMessagesThroughAStartedEndpoint() throws Throwable {
        MultiUserChat room = MultiUserChatManager.getInstanceFor(ann).getMultiUserChat("room@conference.localhost");
        // createOrJoin returns true only when it created the room, and a new room stays locked
        // until a configuration form is submitted; an empty submit form accepts the defaults.
        if (room.createOrJoin("ann")) {
            room.sendConfigurationForm(new Form(DataForm.Type.submit));
        }
        // Direct messages arrive in script order: the plain message, the chat session message,
        // then the one from bo; the group message is read from the room instead.
        CoreMethods.invoke("chat", "groovy:chat.Send", new HashMap<>(Map.of("password", "bopass")));
        assertEquals("hello ann", next());
        assertEquals("through a chat", next());
        String roomMessage = null;
        // Polls the room up to 20 times, 5 s each, skipping messages with any other body until
        // hello room arrives.
        for (int i = 0; i < 20 && roomMessage == null; i++) {
            org.jivesoftware.smack.packet.Message message = room.nextMessage(5000);
            roomMessage = message != null && "hello room".equals(message.getBody()) ? message.getBody() : null;
        }
        assertEquals("hello room", roomMessage);
        assertEquals("from bo", next());
        room.leave();

        // Running Send again with a wrong password fails at the bo login with a not-authorized
        // error wrapped in ToroException.
        ToroException wrong = assertThrows(ToroException.class,
                () -> CoreMethods.invoke("chat", "groovy:chat.Send", new HashMap<>(Map.of("password", "wrong"))));
        assertTrue(wrong.getMessage().contains("not-authorized"), wrong.getMessage());
    }

    @Test
    void aMessageToTheEndpointRunsItsService() throws Exception {
        // Earlier tests may leave messages in the queue, so it is cleared before waiting for the
        // echo.
        RECEIVED.clear();
        Chat chat = ChatManager.getInstanceFor(ann).createChat("bot@localhost");
        chat.sendMessage("ping");
        assertEquals("got ping", next());
    }

    @Test
    void theChatBotAnswersItsCommands() throws Exception {
        // Saves core's CEJI endpoint again with the service it already has, the bo account and
        // enabled set, which leaves it STARTED.
        IntegrateMethods.saveEndpoint("core", (io.toro.gloop.object.property.GloopModel) GloopObject.fromJson("{\"type\":\"jabber\","
                + "\"name\":\"CEJI\",\"service\":\"" + TestServer.getPackage("core").getEndpoint("CEJI").getService() + "\",\"enabled\":true,"
                + "\"properties\":{\"serviceName\":\"localhost\",\"host\":\"127.0.0.1\",\"port\":\"15222\",\"username\":\"bo\",\"password\":\"bopass\"}}"));
        assertEquals(Endpoint.Status.STARTED, TestServer.getPackage("core").getEndpoint("CEJI").getStatus());
        RECEIVED.clear();
        Chat chat = ChatManager.getInstanceFor(ann).createChat("bo@localhost");
        chat.sendMessage("test");
        // Each command gets exactly one reply, so the replies are read back in the order the
        // commands were sent.
        assertEquals("All systems working!", next());
        chat.sendMessage("ceji -l");
        String list = next();
        assertTrue(list.contains("test - Checks whether CEJI is up") && list.contains("ceji - That's me!"), list);
        chat.sendMessage("ceji -s orders");
        assertEquals("searching for orders", next());
        chat.sendMessage("weather today");
        assertTrue(next().startsWith("Sorry there was no connector for \"weather\""));
        // Disabling CEJI at the end stops the bot from answering on the bo account.
        IntegrateMethods.disableEndpoint("core", "CEJI");
    }
}
