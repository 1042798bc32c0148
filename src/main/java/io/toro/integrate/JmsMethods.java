/*
 * Static helpers that turn a Java object, a string or a byte array into a JMS ObjectMessage,
 * TextMessage or BytesMessage and hand it to a JmsPublisher. The publisher can send it to a named
 * destination, send it and pass any reply to a Groovy closure, or answer a received request
 * message. The receiver-first publishTo, replyTo and sendAlert overloads only reorder their
 * arguments and delegate to the destination-first or message-first publishObject, publishString,
 * publishBytes and replyWith methods, which do the work. In the property-map variants,
 * createConfig reads producer options out of the map to configure the publisher, and the same map
 * is then applied to the message. The only shared state is the static publisher factory, which is
 * stored when the constructor runs; every sending path reads it and creates a fresh publisher from
 * it on each call.
 */
package io.toro.integrate;

import com.google.common.base.Preconditions;

import groovy.lang.Closure;

import io.toro.gloop.annotation.GloopComment;
import io.toro.gloop.annotation.GloopHide;
import io.toro.gloop.annotation.GloopParameter;
import io.toro.integrate.core.broker.AcknowledgementMode;
import io.toro.integrate.core.esbpackage.model.ESBPackage;
import io.toro.integrate.core.jms.JmsPublisher;
import io.toro.integrate.core.jms.model.AlertJMSMessage;
import io.toro.integrate.core.util.JMSUtils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.ObjectMessage;
import javax.jms.TextMessage;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.Assert;

/**
 * Creating an instance matters only through its constructor, which fills the static factory that
 * all the static methods below depend on.
 */
public final class JmsMethods {

    /**
     * Written by the constructor and read by every sending path. It is null until an instance is
     * constructed, so a call before that fails with a NullPointerException at
     * jmsPublisherFactory.create. If the constructor runs again, the newer factory replaces the
     * older one for all callers.
     */
    private static JmsPublisher.Factory jmsPublisherFactory;

    /**
     * Package-private injection point that writes the static field rather than an instance field,
     * so static methods with no instance at hand can reach the factory.
     */
    @Autowired
    JmsMethods(JmsPublisher.Factory jmsPublisherFactory) {
        JmsMethods.jmsPublisherFactory = jmsPublisherFactory;
    }

    /**
     * Builds a publisher config from four known keys in the caller's map. A value is copied only
     * when it has the expected type; otherwise the builder keeps whatever it was given before. The
     * map must not be null, because each lookup calls get on it. For example, [timeToLive: 30000,
     * priority: 4, persistentDelivery: 'true'] yields a 30000 ms time to live and priority 4.
     * persistentDelivery is skipped because it is a String, not a Boolean. Other keys are ignored
     * here.
     */
    private static JmsPublisher.Config createConfig(Map<String, Object> properties) {
        JmsPublisher.Config.Builder builder = JmsPublisher.Config.builder();

        final Object persistentDelivery = properties.get("persistentDelivery");
        // Only a Boolean counts; the text 'true' or any other type is ignored without error.
        if (persistentDelivery instanceof Boolean) {
            builder.persistentDelivery((Boolean)persistentDelivery);
        }
        final Object timeToLive = properties.get("timeToLive");
        // Any Number is accepted and narrowed by longValue, so 2.9 becomes 2 and 60000L is kept as
        // is. The unit is always milliseconds.
        if (timeToLive instanceof Number) {
            builder.timeToLive(((Number)timeToLive).longValue(), TimeUnit.MILLISECONDS);
        }
        final Object priority = properties.get("priority");
        // Only an Integer passes this check, so a Long or a String priority is dropped even if its
        // value looks valid. No range check happens in this method.
        if (priority instanceof Integer) {
            builder.priority((Integer)priority);
        }

        final Object ackMode = properties.get("ackMode");
        // The integer code is converted by AcknowledgementMode.from before it reaches the builder;
        // a non-Integer value is skipped like the other keys.
        if (ackMode instanceof Integer) {
            AcknowledgementMode ack = AcknowledgementMode.from((Integer)ackMode);
            builder.acknowledgementMode(ack);
        }
        return builder.build();
    }

    /**
     * Receiver-first form for calls made on the object. It swaps the arguments and ends in
     * publishObject with an empty map, so the publisher is configured with no options taken from
     * properties.
     */
    @GloopComment("Sends a serializable object to the JMS broker. </br>\n" +
        "<b>Example usage:</b>\n" +
        "<p/>\n" +
        "<p/>\n" +
        "<pre>\n" +
        "    'hello world'.publishTo('queue://com.toro.hello.HelloQueue')\n" +
        "</pre>")
    public static void publishTo(
            @GloopParameter("The object to send") Serializable obj,
            @GloopParameter("The name of the queue/topic to send the object to") String destinationName
    ) throws JMSException {
        publishObject(destinationName, obj);
    }

    /**
     * Request-reply form. It forwards to the publishObject overload that rejects a null closure
     * and uses sendAndReceive. No property map or producer options can be given on this path.
     */
    @GloopComment(
        "Sends a serializable object to the JMS broker. See\n" +
            "<a href=\"https://docs.vendor.example/developing/services/one-liners/jms-methods/\">here</a>\n" +
            "for more information </br> <b>Example usage:</b>\n" +
            "<p/>\n" +
            "<p/>\n" +
            "<pre>\n" +
            "    'hello world'.publishTo('queue://com.toro.hello.HelloQueue'){ message ->\n" +
            "       println 'received a reply: ${message}'\n" +
            "    }\n" +
            "</pre>")
    public static void publishTo(
        @GloopParameter("The object to send") Serializable obj,
        @GloopParameter("The name of the queue/topic to send the object to") String destinationName,
            Closure replyClosure
    ) throws JMSException {
        publishObject(destinationName, obj, replyClosure);
    }

    /**
     * Forwards the map unchanged, so it supplies both the producer options read by createConfig
     * and the message properties. A null map fails inside createConfig.
     */
    @GloopComment("Sends a serializable object to the JMS broker. </br>\n" +
        "<b>Example usage:</b>\n" +
        "<p/>\n" +
        "<p/>\n" +
        "<pre>\n" +
        "    'hello world'.publishTo('queue://com.toro.hello.HelloQueue', [ \"some\" : \"property\"  ])\n" +
        "</pre>")
    public static void publishTo(
            @GloopParameter("The object to send") Serializable obj,
            @GloopParameter("The name of the queue/topic to send the object to") String destinationName,
            @GloopParameter("Any properties to set on the message. Property values must be a string or primitive. The\n" +
                "    producer options can also be configured with the following keys: 'persistentDelivery', 'timeToLive',\n" +
                "    'priority',\n" +
                "    'ackMode'") Map<String, Object> properties
    ) throws JMSException {
        publishObject(destinationName, obj, properties);
    }

    /**
     * A String argument binds to this overload rather than the Serializable one because String is
     * the more specific parameter type. As a result, strings travel as TextMessage bodies, not as
     * serialized objects.
     */
    @GloopComment(
        "Send a string to the JMS broker <b>Example usage:</b>\n" +
            "<p/>\n" +
            "<p/>\n" +
            "<pre>\n" +
            "    def jmsMessage = 'helloworld'.publishTo('queue://com.toro.hello.HelloQueue')\n" +
            "</pre>")
    public static void publishTo(
            @GloopParameter("The string to send") String string,
            @GloopParameter("The name of the queue/topic to send the object to </br>") String destinationName
    ) throws JMSException {
        publishString(destinationName, string);
    }

    /**
     * Takes a raw Map and passes it to the Map<String, Object> parameter of publishString through
     * an unchecked conversion, so key and value types are not checked at compile time.
     */
    @GloopComment("Send a string to the JMS broker")
    public static void publishTo(
            @GloopParameter("The string to send") String string,
            @GloopParameter("The name of the queue/topic to send the object to </br>") String destinationName,
            @GloopParameter("Any properties to set on the message. Property values must be a string or primitive. The\n" +
                "    producer options can also be configured with the following keys: 'persistentDelivery', 'timeToLive',\n" +
                "    'priority',\n" +
                "    'ackMode'") Map properties
    ) throws JMSException {
        publishString(destinationName, string, properties);
    }

    /**
     * Closure form for strings. It delegates to publishString, which checks the closure for null
     * before any publisher is created.
     */
    @GloopComment("Send a string to the JMS broker. </br> See\n" +
            "<a href=\"https://docs.vendor.example/developing/services/one-liners/jms-methods/\">here</a>\n" +
            "for more information <b>Example usage:</b>\n" +
            "<p/>\n" +
            "<p/>\n" +
            "<pre>\n" +
            "    'queue://com.toro.hello.HelloQueue'.publishString('hello world'){\n" +
            "        println 'received a reply: ${message}'\n" +
            "     }\n" +
            "</pre>")
    public static void publishTo(
        @GloopParameter("The string to send") String string,
        @GloopParameter("The name of the queue/topic to send the object to") String destinationName,
            Closure replyClosure
    ) throws JMSException {
        publishString(destinationName, string, replyClosure);
    }

    /**
     * byte[] is itself Serializable, but this overload is the more specific match. Arrays are
     * therefore written into a BytesMessage instead of being wrapped in an ObjectMessage.
     */
    @GloopComment("Send a byte array to the JMS broker. </br>\n" +
        "<b>Example usage:</b>\n" +
        "<p/>\n" +
        "<p/>\n" +
        "<pre>\n" +
        "    def bytes = new byte[];\n" +
        "    ...\n" +
        "    bytes.publishTo('queue://com.toro.bytes.BytesQueue')\n" +
        "</pre>")
    public static void publishTo(
        @GloopParameter("The byte array to send") byte[] bytes,
        @GloopParameter("the name of the queue/topic to send the object to") String destinationName
    ) throws JMSException {
        publishBytes(destinationName, bytes);
    }

    /**
     * Raw Map variant for byte arrays. The map reaches publishBytes without type checks and is
     * used for both producer options and message properties.
     */
    @GloopComment("Send a byte array to the JMS broker. </br>\n" +
        "<b>Example usage:</b>\n" +
        "<p/>\n" +
        "<p/>\n" +
        "<pre>\n" +
        "    def bytes = new byte[];\n" +
        "    ...\n" +
        "    bytes.publishTo('queue://com.toro.bytes.BytesQueue')\n" +
        "</pre>")
    public static void publishTo(
            @GloopParameter("The byte array to send") byte[] bytes,
            @GloopParameter("the name of the queue/topic to send the object to") String destinationName,
            @GloopParameter("Any properties to set on the message. Property values must be a string or primitive. The\n" +
                "    producer options can also be configured with the following keys: 'persistentDelivery', 'timeToLive',\n" +
                "    'priority',\n" +
                "    'ackMode'") Map properties
    ) throws JMSException {
        publishBytes(destinationName, bytes, properties);
    }

    /**
     * Closure form for byte arrays; replies are handled through the same sendAndReceive path as
     * objects and strings.
     */
    @GloopComment("<a id=\"jms\"/> Send a byte array to the JMS broker. </br> See\n" +
            "<a href=\"https://docs.vendor.example/developing/services/one-liners/jms-methods/\">here</a>\n" +
            "for more information <b>Example usage:</b>\n" +
            "<p/>\n" +
            "<p/>\n" +
            "<pre>\n" +
            "    def bytes = new byte[];\n" +
            "    ...\n" +
            "    bytes.publishTo('queue://com.toro.bytes.BytesQueue'){ message ->\n" +
            "       println 'received a reply: ${message}\"\n" +
            "    }\n" +
            "</pre>")
    public static void publishTo(
             @GloopParameter("The byte array to send") byte[] bytes,
            @GloopParameter("The name of the queue/topic to send the object to") String destinationName,
            Closure replyClosure
    ) throws JMSException {
        publishBytes(destinationName, bytes, replyClosure);
    }

    /**
     * Core send path for objects. createConfig derives the producer options first, and a publisher
     * is created with them. The message itself is built only inside the callback given to send,
     * from the session that send passes in.
     */
    @GloopComment("Sends a serializable object to the JMS broker. </br>\n" +
            "<b>Example usage:</b>\n" +
            "<p/>\n" +
            "<p/>\n" +
            "<pre>\n" +
            "    'queue://com.toro.hello.HelloQueue'.publishObject('hello world', [ \"some\" : \"property\"  ])\n" +
            "</pre>")
    public static void publishObject(
            @GloopParameter("The name of the queue/topic to send the object to") String destinationName,
            @GloopParameter("The object to send") Serializable obj,
            @GloopParameter("Any properties to set on the message. Property values must be a string or primitive. The\n" +
                "    producer options can also be configured with the following keys: 'persistentDelivery', 'timeToLive',\n" +
                "    'priority',\n" +
                "    'ackMode'") Map<String, Object> properties
    ) throws JMSException {
        JmsPublisher.Config config = createConfig(properties);
        // A new publisher is created for every call; nothing is cached between sends.
        JmsPublisher jmsPublisher = jmsPublisherFactory.create(config);
        // The lambda captures obj and properties and builds the message from the session handed to
        // it, so this class never opens or keeps a session of its own.
        jmsPublisher.send(destinationName, (session) -> {
            ObjectMessage message = session.createObjectMessage(obj);
            // Properties are applied after the body is created. The whole map, including the
            // producer-option keys already read by createConfig, is given to
            // JMSUtils.setMessageProperties.
            JMSUtils.setMessageProperties(message, properties);
            return message;
        });
    }

    /**
     * Form without properties. A new empty HashMap keeps createConfig and setMessageProperties
     * from receiving null.
     */
    @GloopComment("Sends a serializable object to the JMS broker. </br>\n" +
            "<b>Example usage:</b>\n" +
            "<p/>\n" +
            "<p/>\n" +
            "<pre>\n" +
            "    'queue://com.toro.hello.HelloQueue'.publishObject('hello world')\n" +
            "</pre>")
    public static void publishObject(
            @GloopParameter("The name of the queue/topic to send the object to") String destinationName,
            @GloopParameter("The object to send") Serializable obj
    ) throws JMSException {
        publishObject(destinationName, obj, new HashMap());
    }

    /**
     * Request-reply for objects. Unlike the property-map path, the publisher comes from the
     * no-argument create, so no producer options apply.
     */
    @GloopComment("Sends a serializable object to the JMS broker. </br> See\n" +
            "<a href=\"https://docs.vendor.example/developing/services/one-liners/jms-methods/\">here</a>\n" +
            "for more information <b>Example usage:</b>\n" +
            "<p/>\n" +
            "<p/>\n" +
            "<pre>\n" +
            "    'queue://com.toro.hello.HelloQueue'.publishObject('hello world'){ message ->\n" +
            "        println 'received a reply: ${message}\"\n" +
            "    }\n" +
            "</pre>")
    public static void publishObject(
            @GloopParameter("The name of the queue/topic to send the object to") String destinationName,
            @GloopParameter("The object to send") Serializable obj,
            Closure replyClosure
    ) throws JMSException {
        // Spring's Assert.notNull throws IllegalArgumentException here, before a publisher is
        // created, so a missing closure never results in a message being sent.
        Assert.notNull(replyClosure, "replyClosure can't be null");
        JmsPublisher jmsPublisher = jmsPublisherFactory.create();
        // replyClosure::call adapts the Groovy closure to the callback type sendAndReceive
        // expects; the closure is invoked with whatever reply that call delivers.
        jmsPublisher.sendAndReceive(destinationName, obj, replyClosure::call);
    }

    /**
     * Empty-map default, as in the other forms without properties; the text ends up in the
     * TextMessage builder below.
     */
    @GloopComment("Send a string to the JMS broker. </br>\n" +
            "<b>Example usage:</b>\n" +
            "<p/>\n" +
            "<p/>\n" +
            "<pre>\n" +
            "    'queue://com.toro.hello.HelloQueue'.publishString('hello world')\n" +
            "</pre>")
    public static void publishString(
            @GloopParameter("The name of the queue/topic to send the object to") String destinationName,
            @GloopParameter("The string to send") String string
    ) throws JMSException {
        publishString(destinationName, string, new HashMap());
    }

    /**
     * String request-reply in the same order as the object variant: null check, then a publisher
     * from the unconfigured factory call, then sendAndReceive with the plain string.
     */
    @GloopComment("Send a string to the JMS broker. </br> See\n" +
            "<a href=\"https://docs.vendor.example/developing/services/one-liners/jms-methods/\">here</a>\n" +
            "for more information <b>Example usage:</b>\n" +
            "<p/>\n" +
            "<p/>\n" +
            "<pre>\n" +
            "    'queue://com.toro.hello.HelloQueue'.publishString('hello world'){ message ->\n" +
            "        println 'received a reply: ${message}'\n" +
            "     }\n" +
            "</pre>")
    public static void publishString(
            @GloopParameter("The name of the queue/topic to send the object to") String destinationName,
            @GloopParameter("The string to send") String string,
            Closure replyClosure
    ) throws JMSException {
        Assert.notNull(replyClosure, "replyClosure can't be null");
        JmsPublisher jmsPublisher = jmsPublisherFactory.create();
        jmsPublisher.sendAndReceive(destinationName, string, replyClosure::call);
    }

    /**
     * Same sequence as publishObject, except that the callback creates a TextMessage with the
     * string as its body.
     */
    @GloopComment("Send a string to the JMS broker. </br>\n" +
            "<b>Example usage:</b>\n" +
            "<p/>\n" +
            "<p/>\n" +
            "<pre>\n" +
            "    'queue://com.toro.hello.HelloQueue'.publishString('hello world', [ \"some\" : \"property\" ])\n" +
            "</pre>")
    public static void publishString(
            @GloopParameter("The name of the queue/topic to send the object to") String destinationName,
            @GloopParameter("The string to send") String string,
            @GloopParameter("Any properties to set on the message. Property values must be a string or primitive. The\n" +
                "    producer options can also be configured with the following keys: 'persistentDelivery', 'timeToLive',\n" +
                "    'priority',\n" +
                "    'ackMode'") Map<String, Object> properties
    ) throws JMSException {
        JmsPublisher.Config config = createConfig(properties);
        JmsPublisher jmsPublisher = jmsPublisherFactory.create(config);
        jmsPublisher.send(destinationName, (session) -> {
            // The string goes straight into createTextMessage; no encoding or conversion step
            // happens in this method.
            TextMessage message = session.createTextMessage(string);
            JMSUtils.setMessageProperties(message, properties);
            return message;
        });
    }

    @GloopComment("<a id=\"jms\"/> Send a byte array to the JMS broker. </br>\n" +
            "<b>Example usage:</b>\n" +
            "<p/>\n" +
            "<p/>\n" +
            "<pre>\n" +
            "    def bytes = new byte[];\n" +
            "    ...\n" +
            "    'queue://com.toro.bytes.BytesQueue'.publishBytes(bytes)\n" +
            "</pre>")
    public static void publishBytes(
            @GloopParameter("The name of the queue/topic to send the object to") String destinationName,
            @GloopParameter("The byte array to send") byte[] bytes
    ) throws JMSException {
        publishBytes(destinationName, bytes, new HashMap());
    }

    /**
     * Byte-array request-reply. The array is passed as is to sendAndReceive; this method builds no
     * BytesMessage itself.
     */
    @GloopComment("<a id=\"jms\"/> Send a byte array to the JMS broker. </br> See\n" +
            "<a href=\"https://docs.vendor.example/developing/services/one-liners/jms-methods/\">here</a>\n" +
            "for more information <b>Example usage:</b>\n" +
            "<p/>\n" +
            "<p/>\n" +
            "<pre>\n" +
            "    def bytes = new byte[];\n" +
            "    ...\n" +
            "    'queue://com.toro.bytes.BytesQueue'.publishBytes(bytes){ message ->\n" +
            "       println 'received a reply: ${message}'\n" +
            "    }\n" +
            "</pre>")
    public static void publishBytes(
            @GloopParameter("The name of the queue/topic to send the object to") String destinationName,
            @GloopParameter("The byte array to send") byte[] bytes,
            Closure replyClosure
    ) throws JMSException {
        Assert.notNull(replyClosure, "replyClosure can't be null");
        JmsPublisher jmsPublisher = jmsPublisherFactory.create();
        jmsPublisher.sendAndReceive(destinationName, bytes, replyClosure::call);
    }

    /**
     * Core send path for byte arrays, with the same config, publisher and callback order as
     * publishObject.
     */
    @GloopComment("<a id=\"jms\"/> Send a byte array to the JMS broker. </br>\n" +
            "<b>Example usage:</b>\n" +
            "<p/>\n" +
            "<p/>\n" +
            "<pre>\n" +
            "    def bytes = new byte[];\n" +
            "    ...\n" +
            "    'queue://com.toro.bytes.BytesQueue'.publishBytes(bytes)\n" +
            "</pre>")
    public static void publishBytes(
            @GloopParameter("The name of the queue/topic to send the object to") String destinationName,
            @GloopParameter("The byte array to send") byte[] bytes,
            @GloopParameter("Any properties to set on the message. Property values must be a string or primitive. The\n" +
                "    producer options can also be configured with the following keys: 'persistentDelivery', 'timeToLive',\n" +
                "    'priority',\n" +
                "    'ackMode'") Map<String, Object> properties
    ) throws JMSException {
        JmsPublisher.Config config = createConfig(properties);
        JmsPublisher jmsPublisher = jmsPublisherFactory.create(config);
        jmsPublisher.send(destinationName, (session) -> {
            // createBytesMessage returns an empty message, so the body must be filled afterwards.
            // writeBytes writes the whole array, so a 5-byte array gives a 5-byte body.
            BytesMessage message = session.createBytesMessage();
            message.writeBytes(bytes);
            // Properties are set after the body is written, matching the other message builders.
            JMSUtils.setMessageProperties(message, properties);
            return message;
        });
    }

    /**
     * Receiver-first reply form. It swaps the arguments into replyWith, which answers
     * requestMessage instead of sending to a named destination.
     */
    @GloopComment("Sends a serializable object to the JMS broker. </br>\n" +
            "<b>Example usage:</b>\n" +
            "<p/>\n" +
            "<p/>\n" +
            "<pre>\n" +
            "    'hello world'.replyTo( requestMessage )\n" +
            "</pre>")
    public static void replyTo(
            @GloopParameter("The object to send") Serializable obj,
            @GloopParameter("The message to reply to.") Message requestMessage
    ) throws JMSException {
        replyWith(requestMessage, obj);
    }

    /**
     * The map passes through to replyWith, where it both configures the publisher and sets
     * properties on the reply message.
     */
    @GloopComment("Sends a serializable object to the JMS broker. </br>\n" +
            "<b>Example usage:</b>\n" +
            "<p/>\n" +
            "<p/>\n" +
            "<pre>\n" +
            "    'hello world'.replyTo( requestMessage, properties )\n" +
            "</pre>")
    public static void replyTo(
            @GloopParameter("The object to send") Serializable obj,
            @GloopParameter("The message to reply to.") Message requestMessage,
            @GloopParameter("Any properties to set on the message. Property values must be a string or primitive. The\n" +
                "    producer options can also be configured with the following keys: 'persistentDelivery', 'timeToLive',\n" +
                "    'priority',\n" +
                "    'ackMode'") Map<String, Object> properties
    ) throws JMSException {
        replyWith(requestMessage, obj, properties);
    }

    /**
     * A String reply binds here rather than to the Serializable overload, so it goes out as a
     * TextMessage body.
     */
    @GloopComment("Send a string to the JMS broker <b>Example usage:</b>\n" +
            "<p/>\n" +
            "<p/>\n" +
            "<pre>\n" +
            "   'hello world'.publishTo('queue://com.toro.hello.HelloQueue')\n" +
            "</pre>")
    public static void replyTo(
            @GloopParameter("The string to send") String string,
            @GloopParameter("The message to reply to.") Message requestMessage
    ) throws JMSException {
        replyWith(requestMessage, string);
    }

    @GloopComment("Send a string to the JMS broker")
    public static void replyTo(
            @GloopParameter("The string to send") String string,
            @GloopParameter("The message to reply to.") Message requestMessage,
            @GloopParameter("Any properties to set on the message. Property values must be a string or primitive. The\n" +
                "    producer options can also be configured with the following keys: 'persistentDelivery', 'timeToLive',\n" +
                "    'priority',\n" +
                "    'ackMode' <b>Example\n" +
                "    usage:</b>\n" +
                "    <p/>\n" +
                "    <p/>\n" +
                "    <pre></pre>") Map<String, Object> properties
    ) throws JMSException {
        replyWith(requestMessage, string, properties);
    }

    /**
     * Byte-array reply. It delegates to the replyWith overload that builds a BytesMessage.
     */
    @GloopComment("Send a byte array to the JMS broker. </br>\n" +
            "<b>Example usage:</b>\n" +
            "<p/>\n" +
            "<p/>\n" +
            "<pre>\n" +
            "    def bytes = new byte[];\n" +
            "    ...\n" +
            "    bytes.publishTo(myDestination)\n" +
            "</pre>")
    public static void replyTo(
            @GloopParameter("The byte array to send") byte[] bytes,
            @GloopParameter("The message to reply to.") Message requestMessage
    ) throws JMSException {
        replyWith(requestMessage, bytes);
    }

    @GloopComment("Send a byte array to the JMS broker. </br>\n" +
            "<b>Example usage:</b>\n" +
            "<p/>\n" +
            "<p/>\n" +
            "<pre>\n" +
            "    def bytes = new byte[];\n" +
            "    ...\n" +
            "    bytes.replyTo(myDestination)\n" +
            "</pre>")
    public static void replyTo(
            @GloopParameter("The byte array to send") byte[] bytes,
            @GloopParameter("The message to reply to.") Message requestMessage,
            @GloopParameter("Any properties to set on the message. Property values must be a string or primitive. The\n" +
                "    producer options can also be configured with the following keys: 'persistentDelivery', 'timeToLive',\n" +
                "    'priority',\n" +
                "    'ackMode'") Map<String, Object> properties
    ) throws JMSException {
        replyWith(requestMessage, bytes, properties);
    }

    /**
     * Passes an empty map, so createConfig reads no options and the reply is built with no
     * caller-supplied properties.
     */
    @GloopComment("Sends a serializable object to the JMS broker. </br>\n" +
            "<b>Example usage:</b>\n" +
            "<p/>\n" +
            "<p/>\n" +
            "<pre>\n" +
            "    message.replyWith('hello world')\n" +
            "</pre>")
    public static void replyWith(
            @GloopParameter("The message to reply to.") Message requestMessage,
            @GloopParameter("The object to send") Serializable obj
    ) throws JMSException {
        replyWith(requestMessage, obj, new HashMap());
    }

    /**
     * Core reply path. It works like publishObject, but the callback goes to jmsPublisher.reply
     * together with the request message, so no destination name is given here.
     */
    @GloopComment("Sends a serializable object to the JMS broker. </br>\n" +
            "<b>Example usage:</b>\n" +
            "<p/>\n" +
            "<p/>\n" +
            "<pre>\n" +
            "    message.replyWith('hello world', [ \"some\" : \"property\" ])\n" +
            "</pre>")
    public static void replyWith(
            @GloopParameter("The message to reply to.") Message requestMessage,
            @GloopParameter("The object to send") Serializable obj,
            @GloopParameter("Any properties to set on the message. Property values must be a string or primitive. The\n" +
                "    producer options can also be configured with the following keys: 'persistentDelivery', 'timeToLive',\n" +
                "    'priority',\n" +
                "    'ackMode'") Map<String, Object> properties
    ) throws JMSException {
        JmsPublisher.Config config = createConfig(properties);
        JmsPublisher jmsPublisher = jmsPublisherFactory.create(config);
        // requestMessage is handed over unchanged; this method reads none of its headers itself.
        jmsPublisher.reply(requestMessage, (session) -> {
            ObjectMessage message = session.createObjectMessage(obj);
            JMSUtils.setMessageProperties(message, properties);
            return message;
        });
    }

    @GloopComment("Send a string to the JMS broker. </br>\n" +
            "<b>Example usage:</b>\n" +
            "<p/>\n" +
            "<p/>\n" +
            "<pre>\n" +
            "    message.replyWith('hello world')\n" +
            "</pre>")
    public static void replyWith(
            @GloopParameter("The message to reply to.") Message requestMessage,
            @GloopParameter("The string to send") String string
    ) throws JMSException {
        replyWith(requestMessage, string, new HashMap());
    }

    /**
     * Text reply builder; only the message type differs from the object variant.
     */
    @GloopComment("Send a string to the JMS broker. </br>\n" +
            "<b>Example usage:</b>\n" +
            "<p/>\n" +
            "<p/>\n" +
            "<pre>\n" +
            "    message.replyWith('hello world')\n" +
            "</pre>")
    public static void replyWith(
            @GloopParameter("The message to reply to.") Message requestMessage,
            @GloopParameter("The string to send") String string,
            @GloopParameter("Any properties to set on the message. Property values must be a string or primitive. The\n" +
                "    producer options can also be configured with the following keys: 'persistentDelivery', 'timeToLive',\n" +
                "    'priority',\n" +
                "    'ackMode'") Map<String, Object> properties
    ) throws JMSException {
        JmsPublisher.Config config = createConfig(properties);
        JmsPublisher jmsPublisher = jmsPublisherFactory.create(config);
        jmsPublisher.reply(requestMessage, (session) -> {
            TextMessage message = session.createTextMessage(string);
            JMSUtils.setMessageProperties(message, properties);
            return message;
        });
    }

    @GloopComment("<a id=\"jms\"/> Send a byte array to the JMS broker. </br>\n" +
            "<b>Example usage:</b>\n" +
            "<p/>\n" +
            "<p/>\n" +
            "<pre>\n" +
            "    def bytes = new byte[];\n" +
            "    ...\n" +
            "    message.replyWith( bytes )\n" +
            "</pre>")
    public static void replyWith(
            @GloopParameter("The message to reply to.") Message requestMessage,
            @GloopParameter("The byte array to send") byte[] bytes
    ) throws JMSException {
        replyWith(requestMessage, bytes, new HashMap());
    }

    /**
     * Byte reply builder. It creates an empty BytesMessage, writes the full array, then sets the
     * properties, in the same order as publishBytes.
     */
    @GloopComment("Send a byte array to the JMS broker. </br>\n" +
            "<b>Example usage:</b>\n" +
            "<p/>\n" +
            "<p/>\n" +
            "<pre>\n" +
            "    def bytes = new byte[];\n" +
            "    ...\n" +
            "    message.replyWith(bytes)\n" +
            "</pre>")
    public static void replyWith(
            @GloopParameter("The message to reply to.") Message requestMessage,
            @GloopParameter("The byte array to send") byte[] bytes,
            @GloopParameter("Any properties to set on the message. Property values must be a string or primitive. The\n" +
                "    producer options can also be configured with the following keys: 'persistentDelivery', 'timeToLive',\n" +
                "    'priority',\n" +
                "    'ackMode'") Map<String, Object> properties
    ) throws JMSException {
        JmsPublisher.Config config = createConfig(properties);
        JmsPublisher jmsPublisher = jmsPublisherFactory.create(config);
        jmsPublisher.reply(requestMessage, (session) -> {
            BytesMessage message = session.createBytesMessage();
            message.writeBytes(bytes);
            JMSUtils.setMessageProperties(message, properties);
            return message;
        });
    }

    /**
     * Shortest alert form. It fixes the severity at 0 and then takes the path of
     * sendAlert(message, severity), which looks up the current package for the source.
     */
    @GloopComment("<a id=\"jms-alert\"/> Sends an AlertJMSMessage object to JMS Topic 'topic://io.toro.integrate.alert.AlertQueue'\n" +
            "</br>\n" +
            "Defaults for the AlertJMSMessage to be sent to JMS Broker: <br/>\n" +
            "Source : Integrate Package name <br/>\n" +
            "Severity: 0 <br/>\n" +
            "Properties : empty map <br/>\n" +
            "<b>Example usage:</b>\n" +
            "<p/>\n" +
            "<p/>\n" +
            "<pre>\n" +
            "    'hello world'.sendAlert()\n" +
            "</pre>")
    public static void sendAlert(@GloopParameter("alert message") String message) throws JMSException {
        // The int literal selects the (String, int) overload rather than (String, String), so the
        // source comes from the package name.
        sendAlert(message, 0);
    }

    @GloopComment("Sends an AlertJMSMessage object to JMS Topic 'topic://io.toro.integrate.alert.AlertQueue' </br>\n" +
            "Defaults for the AlertJMSMessage to be sent to JMS Broker: <br/>\n" +
            "Source : Integrate Package name <br/>\n" +
            "Properties : empty map <br/>\n" +
            "<b>Example usage:</b>\n" +
            "<p/>\n" +
            "<p/>\n" +
            "<pre>\n" +
            "    'hello world'.sendAlert( 1 )\n" +
            "</pre>")
    public static void sendAlert(
            @GloopParameter("alert message") String message,
            int severity
    ) throws JMSException {
        // The package returned by GroovyMethods.getPackage supplies the alert source. Guava's
        // checkState throws IllegalStateException when no package is found, so no alert is sent in
        // that case.
        ESBPackage esbPackage = GroovyMethods.getPackage();
        Preconditions.checkState(esbPackage != null, "No package has been set.");
        // null is passed as the properties argument of the four-argument overload.
        sendAlert(message, esbPackage.getName(), severity, null);
    }

    /**
     * Explicit source with severity 0 and null properties. No package lookup happens, so this form
     * works even when no package is set.
     */
    @GloopComment("Sends an AlertJMSMessage object to JMS Topic 'topic://io.toro.integrate.alert.AlertQueue' </br>\n" +
            "Defaults for the AlertJMSMessage to be sent to JMS Broker: <br/>\n" +
            "Severity: 0 <br/>\n" +
            "Properties : empty map <br/>\n" +
            "<b>Example usage:</b>\n" +
            "<p/>\n" +
            "<p/>\n" +
            "<pre>\n" +
            "    'hello world'.sendAlert('Integrate Alert Package' )\n" +
            "</pre>")
    public static void sendAlert(
            @GloopParameter("alert message") String message,
            @GloopParameter("The source of the alert") String source
    ) throws JMSException {
        sendAlert(message, source, 0, null);
    }

    /**
     * Explicit source and severity; the properties argument is still null.
     */
    @GloopComment("Sends an AlertJMSMessage object to JMS Topic 'topic://io.toro.integrate.alert.AlertQueue' </br>\n" +
            "Defaults for the AlertJMSMessage to be sent to JMS Broker: <br/>\n" +
            "Properties : empty map <br/>\n" +
            "<p/>\n" +
            "<p/>\n" +
            "<pre>\n" +
            "    'hello world'.sendAlert('Integrate Alert Package', 0 )\n" +
            "</pre>")
    public static void sendAlert(
            @GloopParameter("alert message") String message,
            @GloopParameter("The source of the alert") String source,
            @GloopParameter("Severity of the alert") int severity
    )  throws JMSException {
        sendAlert(message, source, severity, null);
    }

    /**
     * Wraps the four values in an AlertJMSMessage and forwards it. Its map is typed Serializable
     * to Serializable, unlike the String-to-Object maps used for message properties elsewhere.
     */
    @GloopComment("Sends an AlertJMSMessage object to JMS Topic 'topic://io.toro.integrate.alert.AlertQueue' </br>\n" +
            "<b>Example usage:</b>\n" +
            "<p/>\n" +
            "<p/>\n" +
            "<pre>\n" +
            "    'hello world'.sendAlert('Integrate Alert Package', 0, [ 'data' : 'exampleData' ] )\n" +
            "</pre>")
    public static void sendAlert(
            @GloopParameter("alert message") String message,
            @GloopParameter("The source of the alert") String source,
            @GloopParameter("Severity of the alert") int severity,
            @GloopParameter("properties of the alert") Map<Serializable, Serializable> properties
    ) throws JMSException {
        sendAlert(new AlertJMSMessage(message, source, severity, properties));
    }

    /**
     * Final step of every alert path. The alert object goes through the two-argument publishObject
     * to AlertJMSMessage.DESTINATION_NAME. It is therefore sent as an ObjectMessage with an empty
     * property map and no producer options. Binding to that overload requires AlertJMSMessage to
     * be Serializable.
     */
    @GloopHide
    @GloopComment("Sends an AlertJMSMessage object to JMS Topic 'topic://io.toro.integrate.alert.AlertQueue' </br>\n" +
            "<b>Example usage:</b>\n" +
            "<p/>\n" +
            "<p/>\n" +
            "<pre>\n" +
            "    def alertJMSMessage = new AlertJMSMessage('My Message','Source',0,[ 'data' : 'exampleData' ] )\n" +
            "    alertJMSMessage.sendAlert()\n" +
            "</pre>")
    public static void sendAlert(
            @GloopParameter("AlertJMSMessage object to be sent to JMS Broker") AlertJMSMessage alertJMSMessage
    ) throws JMSException {
        publishObject(AlertJMSMessage.DESTINATION_NAME, alertJMSMessage);
    }

}
