/*
 * Turns an AddLogMessage into a DocumentLog attached to a new Document that carries only the
 * internal id.
 */
package io.toro.integrate.tracker.jms;

import io.toro.integrate.tracker.model.Document;
import io.toro.integrate.tracker.model.DocumentLog;
import io.toro.integrate.tracker.model.jms.AddLogMessage;

import java.util.function.Function;

class LogMessageToDocumentLog implements Function<AddLogMessage, DocumentLog> {

    @Override
    public DocumentLog apply (AddLogMessage logMessage) {
        Document document = new Document();
        document.setInternalId(logMessage.getInternalId());

        DocumentLog documentLog = new DocumentLog();
        documentLog.setDocument(document);
        documentLog.setLogMessage(logMessage.getLogMessage());
        // The log type is stored as its toString text, so getLogType() must not return null here.
        documentLog.setLogType(logMessage.getLogType().toString());
        documentLog.setTimeReceived(logMessage.getTimeReceived());

        return documentLog;
    }
}
