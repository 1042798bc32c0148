/*
 * Forwards every tracker call to a JMS queue instead of storing it directly. Each method wraps its
 * arguments in the matching message object and sends it, as a serialized object, through the
 * publisher given at construction. Calls return once the message is handed to the publisher, so
 * nothing here waits for the tracker to apply it.
 */
package io.toro.integrate.tracker.service;

import io.toro.integrate.core.jms.JmsPublisher;
import io.toro.integrate.tracker.model.DocumentState;
import io.toro.integrate.tracker.model.jms.AddDocumentMessage;
import io.toro.integrate.tracker.model.jms.AddPropertiesMessage;
import io.toro.integrate.tracker.model.jms.AddPropertyMessage;
import io.toro.integrate.tracker.model.jms.AddRelationshipMessage;
import io.toro.integrate.tracker.model.jms.AddStateMessage;
import io.toro.integrate.tracker.model.jms.TrackerJMSMessage;

import java.io.Serializable;
import java.util.List;

/**
 * Sends each tracker call, as its message object, to the queue that the core package's
 * {@code tracker-listener} endpoint reads.
 */
public class JmsTrackerPublisher implements TrackerJmsPublisher {

    public static final String QUEUE = "queue://io.toro.integrate.Tracker";

    private final JmsPublisher publisher;

    public JmsTrackerPublisher(JmsPublisher publisher) {
        this.publisher = publisher;
    }

    private void send(Serializable message) {
        publisher.sendObject(QUEUE, message);
    }

    @Override
    public String addDocument(AddDocumentMessage document) {
        send(document);
        // The id comes from the message itself, so it is known before the tracker handles the
        // message.
        return document.getInternalId();
    }

    @Override
    public void addProcessedState(String id, Object state, String stateModel) {
        send(AddStateMessage.builder(id, DocumentState.PROCESSED).content(state, stateModel).build());
    }

    @Override
    public void addErrorState(String id, Throwable t) {
        // The throwable becomes the state's content under the name "error.txt".
        send(AddStateMessage.builder(id, DocumentState.ERROR).content(t, "error.txt").build());
    }

    @Override
    public void logTracker(TrackerJMSMessage message) {
        send(message);
    }

    @Override
    public void addDocumentProperty(String id, String propertyName, String propertyValue) {
        send(new AddPropertyMessage(id, propertyName, propertyValue));
    }

    @Override
    public void addDocumentProperties(List<AddPropertyMessage> propertyList) {
        // The whole list travels as one message, not one message per property.
        send(new AddPropertiesMessage(propertyList));
    }

    @Override
    public void addDocumentRelationship(String id, String id2) {
        send(new AddRelationshipMessage(id, id2));
    }
}
