/*
 * Runs a single-node Kafka broker in KRaft mode inside the test JVM, lets a package script produce
 * three keyed records to the orders topic, and reads them back with a plain consumer. start picks
 * two free loopback ports, writes the broker configuration, formats the log directory and starts
 * the broker. It does all this before the ESB server starts, so the bootstrap address is live when
 * the script runs. stop shuts the ESB server down first, then the broker.
 */
package io.toro.integrate;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.PrintStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import kafka.server.KafkaConfig;
import kafka.server.KafkaRaftServer;
import kafka.tools.StorageTool;

import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.apache.kafka.common.utils.Time;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Sends from a package's script to a Kafka broker (KRaft) started in this JVM on loopback. */
class KafkaClientsMethodsTest {

    private static ESBServer server;
    private static KafkaRaftServer kafka;
    private static String bootstrap;

    /**
     * Binds port 0 so the operating system picks a free port, then closes the socket and returns
     * that port number.
     */
    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @BeforeAll
    static void start() throws Exception {
        Path home = TestServer.emptyHome();
        int port = freePort();
        int controller = freePort();
        bootstrap = "127.0.0.1:" + port;
        Path logs = Files.createDirectories(home.resolve("kafka-logs"));
        Path config = home.resolve("kafka.properties");
        Properties properties = new Properties();
        // One process acts as both broker and controller, and node 1 alone forms the controller
        // quorum on its own port.
        properties.put("process.roles", "broker,controller");
        properties.put("node.id", "1");
        properties.put("controller.quorum.voters", "1@127.0.0.1:" + controller);
        properties.put("listeners", "PLAINTEXT://127.0.0.1:" + port + ",CONTROLLER://127.0.0.1:" + controller);
        properties.put("controller.listener.names", "CONTROLLER");
        properties.put("listener.security.protocol.map", "PLAINTEXT:PLAINTEXT,CONTROLLER:PLAINTEXT");
        properties.put("log.dirs", logs.toString());
        // Internal topics are limited to one replica because only one broker exists. A zero
        // rebalance delay lets the consumer join its group without waiting.
        properties.put("offsets.topic.replication.factor", "1");
        properties.put("transaction.state.log.replication.factor", "1");
        properties.put("group.initial.rebalance.delay.ms", "0");
        try (OutputStream out = Files.newOutputStream(config)) {
            properties.store(out, null);
        }
        // KRaft storage must be formatted with a cluster ID before the server can start. The
        // tool's console output is thrown away.
        StorageTool.execute(new String[] {"format", "-t", "q1Sh-9_ISia_zwGINzRvyQ", "-c", config.toString()},
                new PrintStream(OutputStream.nullOutputStream()));
        kafka = new KafkaRaftServer(KafkaConfig.fromProps(properties), Time.SYSTEM);
        kafka.startup();

        Path events = home.resolve("packages/events");
        TestServer.write(events.resolve("conf/package.xml").toFile(), "<esb-package id=\"events\"/>");
        // bootstrap is a script parameter holding the broker address. The three records are keyed
        // a, b and c with values "order a" and so on, and the producer is closed before the script
        // ends.
        TestServer.write(events.resolve("code/events/Send.groovy").toFile(), String.join("\n",
                "def producer = bootstrap.createProducer(io.toro.integrate.KafkaClientsMethods.SerializerClass.STRING,",
                "    io.toro.integrate.KafkaClientsMethods.SerializerClass.STRING)",
                "['a', 'b', 'c'].each { producer.send('orders', it, 'order ' + it) }", "producer.close()", ""));
        server = TestServer.start();
    }

    @AfterAll
    static void stop() {
        server.stop();
        kafka.shutdown();
    }

    @Test
    void recordsReachAConsumerOfTheTopic() throws Throwable {
        CoreMethods.invoke("events", "groovy:events.Send", new HashMap<>(Map.of("bootstrap", bootstrap)));
        Properties properties = new Properties();
        properties.put(ConsumerConfig.BOOTSTRAP_SERVERS_CONFIG, bootstrap);
        properties.put(ConsumerConfig.GROUP_ID_CONFIG, "test");
        // earliest makes the new group start from the beginning of the topic, so records produced
        // before the subscription are still read.
        properties.put(ConsumerConfig.AUTO_OFFSET_RESET_CONFIG, "earliest");
        List<String> values = new ArrayList<>();
        try (KafkaConsumer<String, String> consumer = new KafkaConsumer<>(properties, new StringDeserializer(), new StringDeserializer())) {
            consumer.subscribe(List.of("orders"));
            // Polls up to 30 times, one second each, and stops as soon as three records are in.
            // Each record is kept as key=value.
            for (int i = 0; i < 30 && values.size() < 3; i++) {
                for (ConsumerRecord<String, String> record : consumer.poll(Duration.ofSeconds(1))) {
                    values.add(record.key() + "=" + record.value());
                }
            }
        }
        assertEquals(List.of("a=order a", "b=order b", "c=order c"), values);
    }
}
