/*
 * Converts an AddDocumentMessage into a new Document graph containing one DocumentType, one
 * initial DocumentState and, when there is content, one DocumentStateContent.
 */
package io.toro.integrate.tracker.jms;

import io.toro.integrate.tracker.model.Document;
import io.toro.integrate.tracker.model.DocumentState;
import io.toro.integrate.tracker.model.DocumentStateContent;
import io.toro.integrate.tracker.model.DocumentType;
import io.toro.integrate.tracker.model.jms.AddDocumentMessage;

import java.util.function.Function;

class DocumentMessageToDocument implements Function<AddDocumentMessage, Document> {

    @Override
    public Document apply (AddDocumentMessage documentMessage) {
        // The state name and time received are written both to the document and to its first
        // state, so both begin with the same values.
        Document document = new Document();
        document.setInternalId(documentMessage.getInternalId());
        document.setExternalId(documentMessage.getExternalId());
        document.setSenderId(documentMessage.getSenderId());
        document.setReceiverId(documentMessage.getReceiverId());
        document.setUserName(documentMessage.getUserName());
        document.setStateName(documentMessage.getStateName());
        document.setTimeReceived(documentMessage.getTimeReceived());

        // The message carries only a type id, so that id is used as the type's name too.
        DocumentType documentType = new DocumentType();
        documentType.setDocTypeId(documentMessage.getDocumentTypeId());
        documentType.setDocTypeName(documentMessage.getDocumentTypeId());

        DocumentState documentState = new DocumentState();
        // The state points to its document here, and addDocumentState below links the document to
        // the state, so both directions of the link are set.
        documentState.setDocument(document);
        documentState.setStateName(documentMessage.getStateName());
        documentState.setTimeReceived(documentMessage.getTimeReceived());

        // Content is attached only when the byte array is non-null and has at least one byte. A
        // null or zero-length array leaves the state without content.
        if (documentMessage.getContent() != null && documentMessage.getContent().length > 0) {
            DocumentStateContent documentStateContent = new DocumentStateContent();
            documentStateContent.setDocumentState(documentState);
            documentStateContent.setContent(documentMessage.getContent());
            documentStateContent.setFilename(documentMessage.getFilename());
            documentStateContent.setIndex(documentMessage.isIndex());
            documentState.setContent(documentStateContent);
        }

        document.setDocumentType(documentType);
        document.addDocumentState(documentState);
        // Every message property is passed to addDocumentProperty; getProperties must return a
        // non-null value, or this line throws NullPointerException.
        documentMessage.getProperties().forEach(document::addDocumentProperty);
        return document;
    }
}
