/*
 * JMS payload that attaches a typed log line to the document identified by internalId.
 * timeReceived defaults to the moment the object is created. The full constructor keeps that
 * default when given null, which is the path Builder always takes. accept converts the message to
 * a DocumentLog through TrackerJmsMessageToDocumentFunction and passes it to the visitor's
 * DocumentLog overload.
 */
package io.toro.integrate.tracker.model.jms;

import io.toro.integrate.tracker.jms.TrackerJmsMessageToDocumentFunction;
import io.toro.integrate.tracker.model.DocumentLog;
import io.toro.integrate.tracker.model.DocumentLogType;
import io.toro.integrate.tracker.model.TrackerElement;
import io.toro.integrate.tracker.model.TrackerVisitor;

import java.sql.Timestamp;

public class AddLogMessage extends TrackerJMSMessage implements TrackerElement {
    private String internalId;
    /**
     * Set at construction, so a message made with the no-argument constructor or by Builder
     * carries its creation time.
     */
    private Timestamp timeReceived = new Timestamp(System.currentTimeMillis());
    private DocumentLogType logType;
    private String logMessage;

    public AddLogMessage() {
    }

    public AddLogMessage(String internalId, Timestamp timeReceived, DocumentLogType logType, String logMessage) {
        this.internalId = internalId;
        // A null argument keeps the creation-time default instead of clearing it.
        if (timeReceived != null) this.timeReceived = timeReceived;
        this.logType = logType;
        this.logMessage = logMessage;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getInternalId() {
        return internalId;
    }

    public void setInternalId(String internalId) {
        this.internalId = internalId;
    }

    public Timestamp getTimeReceived() {
        return timeReceived;
    }

    public void setTimeReceived(Timestamp timeReceived) {
        this.timeReceived = timeReceived;
    }

    public DocumentLogType getLogType() {
        return logType;
    }

    public void setLogType(DocumentLogType logType) {
        this.logType = logType;
    }

    public String getLogMessage() {
        return logMessage;
    }

    public void setLogMessage(String logMessage) {
        this.logMessage = logMessage;
    }

    /**
     * Has no time setter, so every built message is stamped when build() runs.
     */
    public static class Builder {
        private String internalId;
        private DocumentLogType documentLogType;
        private String logMessage;

        private Builder() {
        }

        public Builder internalId(String internalId) {
            this.internalId = internalId;
            return this;
        }

        /**
         * Converts the text through DocumentLogType.from. The enum overload below sets the value
         * directly.
         */
        public Builder documentLogType(String documentLogType) {
            this.documentLogType = DocumentLogType.from(documentLogType);
            return this;
        }

        public Builder documentLogType(DocumentLogType documentLogType) {
            this.documentLogType = documentLogType;
            return this;
        }

        public Builder logMessage(String logMessage) {
            this.logMessage = logMessage;
            return this;
        }

        /**
         * Performs no checks. A null id, type or message passes straight into the result.
         */
        public AddLogMessage build() {
            return new AddLogMessage(this.internalId, null, this.documentLogType, this.logMessage);
        }
    }

    /**
     * The visitor receives a converted DocumentLog, not this message.
     */
    @Override
    public void accept(TrackerVisitor visitor) {
        visitor.visit(TrackerJmsMessageToDocumentFunction.toDocumentLog().apply(this));
    }
}
