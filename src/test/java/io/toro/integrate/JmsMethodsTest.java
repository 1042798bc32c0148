/*
 * Exercises the JMS helpers of a running server through one package, mq, whose jms-listener
 * endpoints call Groovy services that append each message body to a file in the package home.
 * start writes the package XML and every script before TestServer.start, so the listeners exist
 * when the server boots. Each test runs a sender script through CoreMethods.invoke, and await then
 * polls the output file because delivery happens apart from the sending call. Each test reads its
 * own output file, so the tests don't depend on each other's messages.
 */
package io.toro.integrate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.toro.gloop.object.property.GloopModel;
import io.toro.gloop.object.property.GloopObject;
import io.toro.integrate.core.endpoint.Endpoint;
import io.toro.integrate.core.esbpackage.model.ESBPackage;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class JmsMethodsTest {

    private static Path mq;
    private static ESBServer server;

    /**
     * Builds one jms-listener endpoint element whose service is always groovy:mq.<service>, with
     * transactions off. The acknowledgement is passed through as plain text, so a test can give a
     * mode the server rejects, as the bad endpoint does with 9.
     */
    private static String listener(String name, String type, String destination, String service, String acknowledgement) {
        return "<endpoint type=\"jms-listener\" name=\"" + name + "\" service=\"groovy:mq." + service + "\"><properties>"
                + "<destinationType>" + type + "</destinationType><destinationName>" + destination + "</destinationName>"
                + "<acknowledgement>" + acknowledgement + "</acknowledgement><transacted>false</transacted></properties></endpoint>";
    }

    /**
     * Groovy body for a listener service: it turns a text, object or bytes message into a string
     * and appends it, plus a newline, to the named file in the package home. The bytes branch is a
     * closure called at once, so it can size its buffer from bodyLength. Every delivery adds one
     * line, so a redelivered message shows up as a repeated line.
     */
    private static String recorder(String file) {
        return "def body = message instanceof javax.jms.TextMessage ? message.text : message instanceof javax.jms.ObjectMessage"
                + " ? message.object.toString() : { def b = new byte[message.bodyLength]; message.readBytes(b); new String(b) }()\n"
                + "new File(esbPackage.home, '" + file + "') << body + '\\n'\n";
    }

    @BeforeAll
    static void start() throws Exception {
        mq = TestServer.emptyHome().resolve("packages/mq");
        // The two topic listeners on news let a test check that each subscriber gets its own copy.
        // flaky uses mode 2 instead of 1, and nowhere has no properties at all, so it lacks a
        // destinationName.
        TestServer.write(mq.resolve("conf/package.xml").toFile(), "<esb-package id=\"mq\"><endpoints>"
                + listener("orders", "queue", "orders", "Orders", "1") + listener("newsA", "topic", "news", "NewsA", "1")
                + listener("newsB", "topic", "news", "NewsB", "1") + listener("ask", "queue", "ask", "Answer", "1")
                + listener("alerts", "topic", "io.toro.integrate.alert.AlertQueue", "Alerts", "1")
                + listener("flaky", "queue", "flaky", "Flaky", "2") + listener("bad", "queue", "bad", "Orders", "9")
                + "<endpoint type=\"jms-listener\" name=\"nowhere\" service=\"groovy:mq.Orders\"/></endpoints></esb-package>");
        TestServer.write(mq.resolve("code/mq/Orders.groovy").toFile(), recorder("orders.txt"));
        TestServer.write(mq.resolve("code/mq/NewsA.groovy").toFile(), recorder("newsA.txt"));
        TestServer.write(mq.resolve("code/mq/NewsB.groovy").toFile(), recorder("newsB.txt"));
        TestServer.write(mq.resolve("code/mq/Answer.groovy").toFile(), "message.replyWith('pong for ' + message.text)\n");
        TestServer.write(mq.resolve("code/mq/Alerts.groovy").toFile(),
                "new File(esbPackage.home, 'alerts.txt') << message.object.source + ': ' + message.object.message + '\\n'\n");
        // Throws only on a first delivery, so each published message is recorded once, fails, and
        // is recorded again when it comes back flagged JMSRedelivered: two lines per message.
        TestServer.write(mq.resolve("code/mq/Flaky.groovy").toFile(), recorder("flaky.txt")
                + "if (!message.JMSRedelivered) { throw new IllegalStateException('first delivery fails') }\n");
        // Sends three messages to the orders queue through three different helpers and one object
        // to the news topic. The trailing empty string makes the joined script end with a newline.
        TestServer.write(mq.resolve("code/mq/Send.groovy").toFile(), String.join("\n",
                "'one'.publishTo('queue://orders')", "'queue://orders'.publishString('two')", "'queue://orders'.publishBytes('three'.bytes)",
                "'topic://news'.publishObject('headline')", ""));
        // The closure receives the reply to the request and stores the reply text followed by its
        // correlation ID.
        TestServer.write(mq.resolve("code/mq/Ask.groovy").toFile(),
                "'ping'.publishTo('queue://ask') { reply -> new File(esbPackage.home, 'reply.txt').text = reply.text + ' ' + reply.JMSCorrelationID }\n");
        TestServer.write(mq.resolve("code/mq/Alert.groovy").toFile(), "'disk full'.sendAlert('ops', 2)\n");
        TestServer.write(mq.resolve("code/mq/Flake.groovy").toFile(), "'retry me'.publishTo('queue://flaky')\n");
        // Started last, once every package file is in place.
        server = TestServer.start();
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    /**
     * Polls up to 100 times, 100 ms apart (about ten seconds), until the file exists with exactly
     * the expected content. It then returns whatever the file holds, or null if it never appeared.
     * A mismatch is returned rather than thrown, so the caller's assertEquals reports the actual
     * text.
     */
    private static String await(String file, String expected) throws Exception {
        Path path = mq.resolve(file);
        for (int i = 0; i < 100 && !(Files.exists(path) && Files.readString(path, StandardCharsets.UTF_8).equals(expected)); i++) {
            Thread.sleep(100);
        }
        return Files.exists(path) ? Files.readString(path, StandardCharsets.UTF_8) : null;
    }

    private static void run(String service) throws Throwable {
        // Runs a script of the mq package with an empty, mutable parameter map.
        CoreMethods.invoke("mq", "groovy:mq." + service, new HashMap<>(Map.of()));
    }

    @Test
    void messagesReachTheListenersOfQueuesAndTopics() throws Throwable {
        run("Send");
        assertEquals("one\ntwo\nthree\n", await("orders.txt", "one\ntwo\nthree\n"));
        assertEquals("headline\n", await("newsA.txt", "headline\n"));
        assertEquals("headline\n", await("newsB.txt", "headline\n"));
    }

    @Test
    void aRequestGetsItsReplyInTheClosure() throws Throwable {
        run("Ask");
        // The correlation ID changes every run, so no exact content can be expected. Passing a
        // value that never matches makes await use its whole timeout and then return whatever
        // reply was written, and only the fixed prefix is compared.
        String reply = await("reply.txt", "never");
        assertEquals("pong for ping ID:", reply.substring(0, "pong for ping ID:".length()));
    }

    @Test
    void alertsReachTheAlertTopic() throws Throwable {
        run("Alert");
        assertEquals("ops: disk full\n", await("alerts.txt", "ops: disk full\n"));
    }

    @Test
    void aFailedMessageIsDeliveredAgainUntilItsEndpointIsDisabled() throws Throwable {
        run("Flake");
        // Two lines mean one failed delivery plus one redelivery. After the endpoint is disabled,
        // a second publish must add nothing during the 1.5 second wait.
        assertEquals("retry me\nretry me\n", await("flaky.txt", "retry me\nretry me\n"));
        IntegrateMethods.disableEndpoint("mq", "flaky");
        run("Flake");
        // A fixed wait, since there is no arrival to poll for.
        Thread.sleep(1500);
        assertEquals("retry me\nretry me\n", Files.readString(mq.resolve("flaky.txt")));
    }

    @Test
    void aListenerWithBadPropertiesEndsInErrorAndIsNotSaved() throws Throwable {
        ESBPackage esbPackage = TestServer.getPackage("mq");
        // Endpoints with bad properties stay in the package but are left in ERROR, and their
        // startup error explains why.
        assertEquals(Endpoint.Status.ERROR, esbPackage.getEndpoint("bad").getStatus());
        assertEquals("No acknowledgement mode 9", esbPackage.getEndpoint("bad").getStartupError().getMessage());
        assertEquals(Endpoint.Status.ERROR, esbPackage.getEndpoint("nowhere").getStatus());
        assertTrue(esbPackage.getEndpoint("nowhere").getStartupError().getMessage().contains("destinationName"));
        // Saving a listener with client acknowledgement is expected to fail with
        // IllegalArgumentException and, as the next line checks, to leave package.xml without the
        // endpoint.
        assertThrows(IllegalArgumentException.class, () -> IntegrateMethods.saveEndpoint("mq", (GloopModel) GloopObject.fromJson(
                "{\"type\":\"jms-listener\",\"name\":\"clientAck\",\"service\":\"groovy:mq.Orders\",\"properties\":"
                + "{\"destinationName\":\"orders\",\"acknowledgement\":\"client\"}}")));
        assertFalse(IntegrateMethods.getPackageXml("mq").contains("clientAck"));
    }
}
