/*
 * Turns an AddStateMessage into a DocumentState for the document named by its internal id. The
 * Document created here carries only that id and no other field.
 */
package io.toro.integrate.tracker.jms;

import io.toro.integrate.tracker.model.Document;
import io.toro.integrate.tracker.model.DocumentState;
import io.toro.integrate.tracker.model.DocumentStateContent;
import io.toro.integrate.tracker.model.jms.AddStateMessage;

import java.util.function.Function;

class StateMessageToDocumentState implements Function<AddStateMessage, DocumentState> {

    @Override
    public DocumentState apply (AddStateMessage stateMessage) {
        Document document = new Document();
        document.setInternalId(stateMessage.getInternalId());

        DocumentState documentState = new DocumentState();
        documentState.setDocument(document);
        documentState.setTimeReceived(stateMessage.getTimeReceived());
        documentState.setStateName(stateMessage.getStateName());

        // Follows the same rule as DocumentMessageToDocument: content is kept only when it is
        // non-null and non-empty, and the content object gets a back reference to its state.
        if (stateMessage.getContent() != null && stateMessage.getContent().length > 0) {
            DocumentStateContent documentStateContent = new DocumentStateContent();
            documentStateContent.setDocumentState(documentState);
            documentStateContent.setFilename(stateMessage.getFilename());
            documentStateContent.setContent(stateMessage.getContent());
            documentStateContent.setIndex(stateMessage.isIndex());
            documentState.setContent(documentStateContent);
        }

        return documentState;
    }
}
