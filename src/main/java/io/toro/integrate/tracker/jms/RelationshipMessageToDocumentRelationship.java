/*
 * Builds a DocumentRelationship that links a parent document to a child document by copying their
 * internal ids; no Document objects are created.
 */
package io.toro.integrate.tracker.jms;

import io.toro.integrate.tracker.model.DocumentRelationship;
import io.toro.integrate.tracker.model.jms.AddRelationshipMessage;

import java.util.function.Function;

class RelationshipMessageToDocumentRelationship implements Function<AddRelationshipMessage, DocumentRelationship> {

    @Override
    public DocumentRelationship apply (AddRelationshipMessage relationshipMessage) {
        DocumentRelationship documentRelationship = new DocumentRelationship();
        documentRelationship.setParentDocument(relationshipMessage.getParentInternalId());
        documentRelationship.setChildDocument(relationshipMessage.getChildInternalId());

        return documentRelationship;
    }
}
