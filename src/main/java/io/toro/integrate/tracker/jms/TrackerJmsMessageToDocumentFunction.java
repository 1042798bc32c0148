/*
 * Gives one shared converter for each tracker JMS message type, so TrackerJmsMessageListener can
 * turn a payload into its entity without building a converter for each message.
 */
package io.toro.integrate.tracker.jms;

import io.toro.integrate.tracker.model.Document;
import io.toro.integrate.tracker.model.DocumentLog;
import io.toro.integrate.tracker.model.DocumentProperty;
import io.toro.integrate.tracker.model.DocumentRelationship;
import io.toro.integrate.tracker.model.DocumentState;
import io.toro.integrate.tracker.model.jms.AddDocumentMessage;
import io.toro.integrate.tracker.model.jms.AddLogMessage;
import io.toro.integrate.tracker.model.jms.AddPropertiesMessage;
import io.toro.integrate.tracker.model.jms.AddPropertyMessage;
import io.toro.integrate.tracker.model.jms.AddRelationshipMessage;
import io.toro.integrate.tracker.model.jms.AddStateMessage;

import java.util.List;
import java.util.function.Function;

public class TrackerJmsMessageToDocumentFunction {

    /**
     * Created once when the class loads. The converter classes keep no fields, so the same
     * instance can serve every call to apply.
     */
    private static final Function<AddDocumentMessage, Document> messageToDocument = new DocumentMessageToDocument();
    private static final Function<AddStateMessage, DocumentState> messageToDocumentState = new StateMessageToDocumentState();
    private static final Function<AddLogMessage, DocumentLog> messageToDocumentLog = new LogMessageToDocumentLog();
    private static final Function<AddPropertyMessage, DocumentProperty> messageToDocumentProperty = new PropertyMessageToDocumentProperty();
    /**
     * This converter returns a list, one DocumentProperty for each entry in the message.
     */
    private static final Function<AddPropertiesMessage, List<DocumentProperty>> messageToDocumentProperties = new PropertiesMessageToDocumentProperties();
    private static final Function<AddRelationshipMessage, DocumentRelationship> messageToDocumentRelationship = new RelationshipMessageToDocumentRelationship();

    public static final Function<AddDocumentMessage, Document> toDocument() {
        return messageToDocument;
    }

    public static final Function<AddStateMessage, DocumentState> toDocumentState() {
        return messageToDocumentState;
    }

    public static final Function<AddLogMessage, DocumentLog> toDocumentLog() {
        return messageToDocumentLog;
    }

    public static final Function<AddPropertyMessage, DocumentProperty> toDocumentProperty() {
        return messageToDocumentProperty;
    }

    public static final Function<AddPropertiesMessage, List<DocumentProperty>> toDocumentProperties() {
        return messageToDocumentProperties;
    }

    /**
     * Returns the shared relationship converter, which copies the parent and child internal ids
     * without creating Document objects.
     */
    public static final Function<AddRelationshipMessage, DocumentRelationship> toDocumentRelationship() { return messageToDocumentRelationship; }
}
