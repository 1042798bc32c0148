package io.toro.integrate.core.jms;

import io.toro.integrate.core.broker.AcknowledgementMode;

import java.io.Serializable;
import java.util.concurrent.CompletableFuture;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.TemporaryQueue;

import org.springframework.jms.core.JmsTemplate;
import org.springframework.jms.core.MessageCreator;
import org.springframework.jms.support.JmsUtils;
import org.springframework.jms.support.destination.DestinationResolver;

/**
 * Sends messages to the broker's queues and topics, named {@code queue://name}, {@code topic://name}
 * or a plain queue name, with the quality of service of its {@link JmsPublisher.Config}.
 */
public class TemplateJmsPublisher extends JmsTemplate implements JmsPublisher {

    /** Resolves {@code topic://x} to a topic, {@code queue://x} and plain names to queues. */
    public static final DestinationResolver RESOLVER = (session, name, pubSub) -> name.startsWith("topic://")
            ? session.createTopic(name.substring("topic://".length()))
            : session.createQueue(name.startsWith("queue://") ? name.substring("queue://".length()) : name);

    /**
     * Reached only through Factory, so every publisher is built over the factory's connection
     * factory with a complete Config.
     */
    TemplateJmsPublisher(ConnectionFactory connectionFactory, Config config) {
        super(connectionFactory);
        setDestinationResolver(RESOLVER);
        // Without explicit QoS, JmsTemplate ignores the persistence, priority and time to live set
        // below and sends with the provider's defaults.
        setExplicitQosEnabled(true);
        setDeliveryPersistent(config.isPersistentDelivery());
        setTimeToLive(config.getTimeToLive());
        setPriority(config.getPriority());
        // A transacted session replaces the acknowledgement mode entirely, so only one of the two
        // settings is applied.
        if (config.getAcknowledgementMode() == AcknowledgementMode.SESSION_TRANSACTED) {
            setSessionTransacted(true);
        } else {
            setSessionAcknowledgeMode(config.getAcknowledgementMode().getMode());
        }
    }

    @Override
    public void sendObject(String dest, Serializable object) {
        send(dest, session -> session.createObjectMessage(object));
    }

    @Override
    public void sendString(String dest, String text) {
        send(dest, session -> session.createTextMessage(text));
    }

    @Override
    public void sendBytes(String dest, byte[] data) {
        send(dest, session -> bytes(session, data));
    }

    /**
     * Shared by the byte-message send, request and reply paths, so all three build the message the
     * same way.
     */
    private static Message bytes(Session session, byte[] data) throws JMSException {
        javax.jms.BytesMessage message = session.createBytesMessage();
        message.writeBytes(data);
        return message;
    }

    @Override
    public Message sendAndReceive(String dest, Serializable object) {
        // These overloads use JmsTemplate's own sendAndReceive, which sends over a temporary reply
        // queue and blocks for the reply.
        return sendAndReceive(dest, session -> session.createObjectMessage(object));
    }

    @Override
    public Message sendAndReceive(String dest, String text) {
        return sendAndReceive(dest, session -> session.createTextMessage(text));
    }

    @Override
    public Message sendAndReceive(String dest, byte[] data) {
        return sendAndReceive(dest, session -> bytes(session, data));
    }

    @Override
    public void sendAndReceive(String dest, Serializable object, MessageListener listener) {
        sendAndReceive(dest, session -> session.createObjectMessage(object), listener);
    }

    @Override
    public void sendAndReceive(String dest, String text, MessageListener listener) {
        sendAndReceive(dest, session -> session.createTextMessage(text), listener);
    }

    @Override
    public void sendAndReceive(String dest, byte[] data, MessageListener listener) {
        sendAndReceive(dest, session -> bytes(session, data), listener);
    }

    /**
     * Sends the message with a temporary queue as its {@code JMSReplyTo}; the first reply that
     * reaches that queue goes to the listener, and the connection is closed after it.
     */
    @Override
    public void sendAndReceive(String dest, MessageCreator messageCreator, MessageListener listener) {
        // The connection is opened here rather than through the template because it must stay open
        // after this method returns, until the reply arrives.
        Connection connection = null;
        try {
            connection = getConnectionFactory().createConnection();
            // The listener lambda needs an effectively final copy, because connection is
            // reassigned and cannot be captured.
            Connection opened = connection;
            // This session is always non-transacted with auto acknowledgement, whatever the Config
            // says; the Config affects only the outgoing send.
            Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
            TemporaryQueue replies = session.createTemporaryQueue();
            session.createConsumer(replies).setMessageListener(reply -> {
                try {
                    listener.onMessage(reply);
                } finally {
                    // JMS forbids a message listener from closing its own connection, so the close
                    // is handed to another thread. It runs even when the listener throws.
                    CompletableFuture.runAsync(() -> JmsUtils.closeConnection(opened));
                }
            });
            // The consumer and listener are in place, and the connection started, before the
            // request goes out, so a fast reply cannot arrive with no one to receive it.
            connection.start();
            Message message = messageCreator.createMessage(session);
            message.setJMSReplyTo(replies);
            MessageProducer producer = session.createProducer(RESOLVER.resolveDestinationName(session, dest, false));
            // Passes the Config's delivery mode, priority and time to live explicitly, because
            // this producer does not come from the template's send path.
            producer.send(message, getDeliveryMode(), getPriority(), getTimeToLive());
        } catch (JMSException e) {
            // On failure the connection is closed at once, since no reply will ever trigger the
            // close in the listener. The JMS error becomes Spring's unchecked equivalent.
            JmsUtils.closeConnection(connection);
            throw convertJmsAccessException(e);
        }
    }

    /** Sends the reply to the request's {@code JMSReplyTo}, correlated by the request's message id. */
    @Override
    public void reply(Message message, MessageCreator messageCreator) {
        try {
            javax.jms.Destination replyTo = message.getJMSReplyTo();
            // Both values are read before sending because the creator lambda runs later, inside
            // the template's session. A missing reply destination is left to the send to handle.
            String correlationId = message.getJMSMessageID();
            send(replyTo, session -> {
                Message reply = messageCreator.createMessage(session);
                reply.setJMSCorrelationID(correlationId);
                return reply;
            });
        } catch (JMSException e) {
            throw convertJmsAccessException(e);
        }
    }

    @Override
    public void replyObject(Message message, Serializable object) {
        reply(message, session -> session.createObjectMessage(object));
    }

    @Override
    public void replyString(Message message, String text) {
        reply(message, session -> session.createTextMessage(text));
    }

    @Override
    public void replyBytes(Message message, byte[] data) {
        reply(message, session -> bytes(session, data));
    }

    /** Makes publishers over one connection factory. */
    public static class Factory implements JmsPublisher.Factory {

        private final ConnectionFactory connectionFactory;

        public Factory(ConnectionFactory connectionFactory) {
            this.connectionFactory = connectionFactory;
        }

        @Override
        public JmsPublisher create() {
            // A publisher with every Config default.
            return create(Config.builder().build());
        }

        @Override
        public JmsPublisher create(Config config) {
            return new TemplateJmsPublisher(connectionFactory, config);
        }
    }
}
