package io.toro.integrate.tracker.service;

import io.toro.integrate.tracker.model.jms.AddDocumentMessage;
import io.toro.integrate.tracker.model.jms.AddPropertyMessage;
import io.toro.integrate.tracker.model.jms.TrackerJMSMessage;

import java.util.List;

/**
 * Each method takes a document id or a prebuilt message model rather than the Tracker model types
 * used by TrackerService.
 */
public interface TrackerJmsPublisher {
    /**
     * Add document to Tracker
     *
     * @param document document model to process
     */
    String addDocument(AddDocumentMessage document);

    /**
     * Process state of the document
     *
     * @param id         document's unique identifier
     * @param state      new state of document
     * @param stateModel state of document
     */
    public abstract void addProcessedState(String id, Object state, String stateModel);

    /**
     * Process error state of the document
     *
     * @param id document's unique identifier
     * @param t  the error that occurred
     */
    public abstract void addErrorState(String id, Throwable t);

    void logTracker(TrackerJMSMessage message);

    public abstract void addDocumentProperty(String id, String propertyName, String propertyValue);

    /**
     * Bulk form of addDocumentProperty: each AddPropertyMessage carries its own id, name and
     * value.
     */
    public abstract void addDocumentProperties(List<AddPropertyMessage> propertyList);

    public abstract void addDocumentRelationship(String id, String id2);
}
