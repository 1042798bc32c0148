/*
 * Turns an AddPropertyMessage into a single DocumentProperty whose document is a new Document
 * holding only the message's internal id.
 */
package io.toro.integrate.tracker.jms;

import io.toro.integrate.tracker.model.Document;
import io.toro.integrate.tracker.model.DocumentProperty;
import io.toro.integrate.tracker.model.jms.AddPropertyMessage;

import java.util.function.Function;

class PropertyMessageToDocumentProperty implements Function<AddPropertyMessage, DocumentProperty> {

    @Override
    public DocumentProperty apply (AddPropertyMessage propertyMessage) {
        Document document = new Document();
        document.setInternalId(propertyMessage.getInternalId());

        DocumentProperty documentProperty = new DocumentProperty();
        documentProperty.setDocument(document);
        // The message calls the field propertyName and the entity calls it propertyKey; the value
        // is copied unchanged.
        documentProperty.setPropertyKey(propertyMessage.getPropertyName());
        documentProperty.setPropertyValue(propertyMessage.getPropertyValue());

        return documentProperty;
    }
}
