/*
 * Sends messages to WebSocket destinations through Spring's SimpMessageSendingOperations. Every
 * overload except the one taking a ready Message first passes its payload through buildPayload.
 * That method wraps String and GString text in a WSMessage, so the converter receives an object
 * with a message property instead of bare text. Overloads that take a user call
 * convertAndSendToUser to reach that user's sessions, and the others broadcast with
 * convertAndSend. Headers and post-processors are handed to the template unchanged.
 */
package io.toro.integrate;

import groovy.lang.GString;

import io.toro.gloop.annotation.GloopComment;
import io.toro.gloop.annotation.GloopParameter;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessagingException;
import org.springframework.messaging.core.MessagePostProcessor;
import org.springframework.messaging.simp.SimpMessageSendingOperations;

public final class WebSocketMethods {

    /**
     * Static, but set by the constructor Spring calls, so every send needs Spring to have built an
     * instance first.
     */
    private static SimpMessageSendingOperations messaging;

    @Autowired
    WebSocketMethods(final SimpMessageSendingOperations messaging) {
        this.messaging = messaging;
    }

    /**
     * Holder for text payloads; a bean-based converter reads getMessage to produce the message
     * property.
     */
    private static class WSMessage {
        private String message;

        public WSMessage(final String message) {
            this.message = message;
        }

        public String getMessage() {
            return message;
        }
    }

    /**
     * Most general user-addressed send, taking both headers and a post-processor; unlike the other
     * overloads it carries no Gloop annotations.
     */
    public static void sendWSMessage(final String destination, final String user, final Object payload, final Map<String,
            Object> headers, final MessagePostProcessor postProcessor) throws MessagingException {
        // Spring's call takes the user first and the destination second, the reverse of this
        // method's parameters.
        messaging.convertAndSendToUser(user, destination, buildPayload(payload), headers, postProcessor);
    }

    /**
     * Wraps text in a WSMessage and returns every other value unchanged, including null.
     */
    private static Object buildPayload(Object payload) {
        // A Groovy GString is not a java.lang.String, so without this check a "Hello ${name}"
        // payload would go out unwrapped.
        if (payload instanceof String || payload instanceof GString) {
            // toString() fills in the GString's values here; with name 'Ann', "Hello ${name}"
            // becomes a WSMessage whose message is "Hello Ann".
            payload = new WSMessage(payload.toString());
        }
        return payload;
    }

    @GloopComment("<p>Send a Web Socket Message.</p>\n" +
            "<p><b>Example usage:</b></p>\n" +
            "<pre>\n" +
            "     String destination = '/topic/greetings'\n" +
            "     destination.sendWSMessage( 'This is a sample message' )\n" +
            "</pre>")
    public static void sendWSMessage(@GloopParameter("The destination where the message will be sent")final String destination,
                                     @GloopParameter("The message to be sent.")Object message) {
        // Broadcasts to every subscriber of the destination; 'hi' sent to '/topic/greetings' goes
        // out as a WSMessage whose message is "hi".
        messaging.convertAndSend(destination, buildPayload(message));
    }

    @GloopComment("<p>Send a Web Socket Message.</p>\n" +
            "<p><b>Example usage:</b></p>\n" +
            "<pre>\n" +
            "     String destination = '/topic/greetings'\n" +
            "     def headers = [ username : 'john', password : '1234abc' ]\n" +
            "     destination.sendWSMessage( 'This is a sample message' , headers )\n" +
            "</pre>")
    public static void sendWSMessage(@GloopParameter("The destination where the message will be sent")final String destination,
                                     @GloopParameter("The message to be sent.")Object payload,
                                     @GloopParameter("The headers to be included in the request")final Map<String, Object> headers
                                     ) throws MessagingException {
        // The map entries become headers of the outgoing message.
        messaging.convertAndSend(destination, buildPayload(payload), headers);
    }

    @GloopComment("<p>Send a Web Socket Message.</p>\n" +
            "<p><b>Example usage:</b></p>\n" +
            "<pre>\n" +
            "     String destination = '/topic/greetings'\n" +
            "     Message message = new Message();\n" +
            "     destination.sendWSMessage( message , headers )\n" +
            "</pre>")
    public static void sendWSMessage(@GloopParameter("The destination where the message will be sent")final String destination,
                                     @GloopParameter("The message to be sent.")final Message<?> message) throws MessagingException {
        // Skips buildPayload, so a text payload inside the Message is never wrapped; the Message
        // is passed to convertAndSend as it is.
        messaging.convertAndSend(destination, message);
    }


    @GloopComment("<p>Send a Web Socket Message.</p>\n" +
            "<p><b>Example usage:</b></p>\n" +
            "<pre>\n" +
            "     String destination = '/topic/greetings'\n" +
            "     MessageProcessor processor = {\n" +
            "         message -> 'This is a sample message'\n" +
            "         return message }\n" +
            "     destination.sendWSMessage(  payload ,processor )\n" +
            "</pre>")
    public static void sendWSMessage(@GloopParameter("The destination where the message will be sent") final String destination,
                                     @GloopParameter("The message to be sent.")Object payload,
                                     @GloopParameter("MessagePostProcessor object") final MessagePostProcessor postProcessor) throws MessagingException {
        // The post-processor receives the converted message and may change or replace it before it
        // is sent.
        messaging.convertAndSend(destination, buildPayload(payload), postProcessor);
    }


    @GloopComment("<p>Send a Web Socket Message.</p>\n" +
            "<p><b>Example usage:</b></p>\n" +
            "<pre>\n" +
            "     String destination = '/topic/greetings'\n" +
            "     def headers = [ username : 'john', password : '1234abc' ]\n" +
            "     MessageProcessor processor = {\n" +
            "         message -> 'This is a sample message'\n" +
            "         return message\n" +
            "         }\n" +
            "     destination.sendWSMessage(  payload , headers. processor )\n" +
            "</pre>")
    public static void sendWSMessage(@GloopParameter("The destination where the message will be sent")final String destination,
                                     @GloopParameter("The message to be sent.")Object payload,
                                     @GloopParameter("The headers to be included in the request")final Map<String, Object> headers,
                                     @GloopParameter("MessagePostProcessor object")final MessagePostProcessor postProcessor) throws MessagingException {
        // Headers are applied while the payload is converted, before the post-processor runs.
        messaging.convertAndSend(destination, buildPayload(payload), headers, postProcessor);
    }

    @GloopComment("<p>Send a Web Socket Message.</p>\n" +
            "<p><b>Example usage:</b></p>\n" +
            "\n" +
            "<pre>\n" +
            "     String destination = '/topic/greetings'\n" +
            "     destination.sendWSMessage( 'john', 'this is a sample message' )\n" +
            "</pre>")
    public static void sendWSMessage(@GloopParameter("The destination where the message will be sent") final String destination,
                                     @GloopParameter("The user to send the message to") final String user,
                                     @GloopParameter("The message to be sent.")Object payload) throws MessagingException {
        // Delivered only to the named user's sessions under this destination, not to every
        // subscriber.
        messaging.convertAndSendToUser(user, destination, buildPayload(payload));
    }

    @GloopComment("<p>Send a Web Socket Message. </p>\n" +
            "<p><b>Example usage:</b></p>\n" +
            "<pre>\n" +
            "     String destination = '/topic/greetings'\n" +
            "     def headers = [ username : 'john', password : '1234abc' ]\n" +
            "     destination.sendWSMessage( 'john', 'this is a sample message', headers )\n" +
            "</pre>")
    public static void sendWSMessage(@GloopParameter("The destination where the message will be sent") final String destination,
                                     @GloopParameter("The user to send the message to")final String user,
                                     @GloopParameter("The message to be sent.")Object payload,
                                     final Map<String, Object> headers) throws MessagingException {
        // Same user-addressed delivery, with the map entries added as message headers.
        messaging.convertAndSendToUser(user, destination, buildPayload(payload), headers);
    }

    @GloopComment("<p>Send a Web Socket Message.</p>\n" +
            "<p><b>Example usage:</b></p>\n" +
            "<pre>\n" +
            "     String destination = '/topic/greetings'\n" +
            "     MessageProcessor processor = {\n" +
            "         message -> 'This is a sample message'\n" +
            "         return message }\n" +
            "     destination.sendWSMessage( 'jane', payload , processor )\n" +
            "</pre>")
    public static void sendWSMessage(@GloopParameter("The destination where the message will be sent") final String destination,
                                     @GloopParameter("String user receiver") final String user,
                                     @GloopParameter("The message to be sent.")Object payload,
                                     @GloopParameter("MessagePostProcessor object") final MessagePostProcessor postProcessor) throws MessagingException {
        // The post-processor runs on the converted message before it is routed to the user.
        messaging.convertAndSendToUser(user, destination, buildPayload(payload), postProcessor);
    }

}
