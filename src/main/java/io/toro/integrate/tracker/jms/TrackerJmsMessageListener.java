/*
 * Receives JMS messages and routes each payload to TrackerService by its runtime type. Each typed
 * payload is first converted to a persistence entity through the shared functions in
 * TrackerJmsMessageToDocumentFunction. A TrackerMessageCollector goes to the service whole, keyed
 * by its internal id. The service instance is given at construction and used for every message.
 */
package io.toro.integrate.tracker.jms;

import io.toro.integrate.core.util.ESBLogger;
import io.toro.integrate.tracker.model.jms.AddDocumentMessage;
import io.toro.integrate.tracker.model.jms.AddLogMessage;
import io.toro.integrate.tracker.model.jms.AddPropertiesMessage;
import io.toro.integrate.tracker.model.jms.AddPropertyMessage;
import io.toro.integrate.tracker.model.jms.AddRelationshipMessage;
import io.toro.integrate.tracker.model.jms.AddStateMessage;
import io.toro.integrate.tracker.model.jms.TrackerMessageCollector;
import io.toro.integrate.tracker.service.TrackerService;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.ObjectMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TrackerJmsMessageListener implements MessageListener {

    private static final Logger LOGGER = new ESBLogger(LoggerFactory.getLogger(TrackerJmsMessageListener.class));
    private final TrackerService trackerService;

    public TrackerJmsMessageListener (TrackerService trackerService) {
        this.trackerService = trackerService;
    }

    @Override
    public void onMessage(Message message) {
        try {
            // Only ObjectMessage is handled. Any other message type skips both processing and
            // acknowledge().
            if (message instanceof ObjectMessage) {
                ObjectMessage msg = (ObjectMessage) message;
                Object messageObject = msg.getObject();

                // The collector is tested first, so a payload of that type never reaches the
                // single-item branches below.
                if (messageObject instanceof TrackerMessageCollector) {
                    TrackerMessageCollector collection = (TrackerMessageCollector) messageObject;
                    trackerService.logTrackerElement(collection.getInternalId(), collection );
                } else if (messageObject instanceof AddDocumentMessage) {
                    trackerService.addDocument(TrackerJmsMessageToDocumentFunction.toDocument().apply((AddDocumentMessage) msg.getObject()));
                } else if (messageObject instanceof AddStateMessage) {
                    trackerService.addDocumentState(TrackerJmsMessageToDocumentFunction.toDocumentState().apply((AddStateMessage) msg.getObject()));
                } else if (messageObject instanceof AddLogMessage) {
                    trackerService.addDocumentLog(TrackerJmsMessageToDocumentFunction.toDocumentLog().apply((AddLogMessage) msg.getObject()));
                } else if (messageObject instanceof AddPropertyMessage) {
                    trackerService.addDocumentProperty(TrackerJmsMessageToDocumentFunction.toDocumentProperty().apply((AddPropertyMessage) msg.getObject()));
                } else if (messageObject instanceof AddPropertiesMessage) {
                    // This branch casts the object it already fetched, while the other branches
                    // call getObject() again for the cast.
                    trackerService.addDocumentProperties(TrackerJmsMessageToDocumentFunction.toDocumentProperties().apply((AddPropertiesMessage) messageObject));
                } else if (messageObject instanceof AddRelationshipMessage) {
                    trackerService.addDocumentRelationship(TrackerJmsMessageToDocumentFunction.toDocumentRelationship().apply((AddRelationshipMessage) msg.getObject()));
                }
                // Runs after dispatch for any payload type, including one that matches no branch,
                // so unmatched objects are acknowledged and dropped. In client-acknowledge mode
                // the call is skipped when a JMSException is thrown first, so such a message stays
                // unacknowledged.
                message.acknowledge();
            }
        } catch (JMSException ex) {
            // Only JMSException is caught here; a runtime exception from a converter or from
            // TrackerService leaves onMessage uncaught.
            LOGGER.error("Failed to index TrackerJMSMessage", ex);
        }
    }
}
