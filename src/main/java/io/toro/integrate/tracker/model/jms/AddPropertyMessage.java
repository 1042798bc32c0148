/*
 * JMS payload that sets one named property value on the document identified by internalId. Builder
 * fills the id and one name/value pair. accept converts the message to a DocumentProperty through
 * TrackerJmsMessageToDocumentFunction for the visitor.
 */
package io.toro.integrate.tracker.model.jms;

import io.toro.integrate.tracker.jms.TrackerJmsMessageToDocumentFunction;
import io.toro.integrate.tracker.model.DocumentProperty;
import io.toro.integrate.tracker.model.TrackerElement;
import io.toro.integrate.tracker.model.TrackerVisitor;

public class AddPropertyMessage extends TrackerJMSMessage implements TrackerElement {
    private String internalId;
    private String propertyName;
    private String propertyValue;

    public AddPropertyMessage() {
    }

    public AddPropertyMessage(String internalId, String propertyName, String propertyValue) {
        this.internalId = internalId;
        this.propertyName = propertyName;
        this.propertyValue = propertyValue;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static Builder builder(String internalId) {
        return new Builder(internalId);
    }

    public String getInternalId() {
        return internalId;
    }

    public void setInternalId(String internalId) {
        this.internalId = internalId;
    }

    public String getPropertyName() {
        return propertyName;
    }

    public void setPropertyName(String propertyName) {
        this.propertyName = propertyName;
    }

    public String getPropertyValue() {
        return propertyValue;
    }

    public void setPropertyValue(String propertyValue) {
        this.propertyValue = propertyValue;
    }

    public static class Builder {
        private String internalId;
        private String propertyName;
        private String propertyValue;

        private Builder() {
        }

        private Builder(String internalId) {
            this.internalId = internalId;
        }

        /**
         * The argument becomes the internal id, the same field that builder(String) fills.
         */
        public Builder internalId(String documentId) {
            this.internalId = documentId;
            return this;
        }

        /**
         * String.valueOf accepts any value: property("count", 3) stores "3", and a null value
         * becomes the text "null" rather than null. A second call replaces both name and value, so
         * each message carries one pair.
         */
        public Builder property(String propertyName, Object propertyValue) {
            this.propertyName = propertyName;
            this.propertyValue = String.valueOf(propertyValue);
            return this;
        }

        /**
         * No checks: a missing id or name reaches the message as null.
         */
        public AddPropertyMessage build() {
            return new AddPropertyMessage(this.internalId, this.propertyName, this.propertyValue);
        }
    }

    /**
     * The visitor sees only the converted DocumentProperty.
     */
    @Override
    public void accept(TrackerVisitor visitor) {
        visitor.visit(TrackerJmsMessageToDocumentFunction.toDocumentProperty().apply(this));
    }
}
