/*
 * JMS payload that batches several AddPropertyMessage entries into one message. Builder starts
 * from an empty list and appends single messages, built sub-builders or whole lists. accept
 * converts the batch to DocumentProperty objects through TrackerJmsMessageToDocumentFunction and
 * visits each one in the order the converter returns them.
 */
package io.toro.integrate.tracker.model.jms;

import io.toro.integrate.tracker.jms.TrackerJmsMessageToDocumentFunction;
import io.toro.integrate.tracker.model.DocumentProperty;
import io.toro.integrate.tracker.model.TrackerElement;
import io.toro.integrate.tracker.model.TrackerVisitor;

import java.util.ArrayList;
import java.util.List;

public class AddPropertiesMessage extends TrackerJMSMessage implements TrackerElement {
    private List<AddPropertyMessage> properties;

    public AddPropertiesMessage() {
    }

    public AddPropertiesMessage(List<AddPropertyMessage> properties) {
        this.properties = properties;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static Builder builder(AddPropertyMessage message) {
        return new Builder(message);
    }

    public List<AddPropertyMessage> getProperties() {
        return properties;
    }

    public void setProperties(List<AddPropertyMessage> properties) {
        this.properties = properties;
    }

    public static class Builder {
        /**
         * Keeps insertion order and duplicates. Nothing removes entries.
         */
        private List<AddPropertyMessage> properties = new ArrayList<>();

        private Builder() {
        }

        private Builder(AddPropertyMessage addPropertyMessage) {
            this.property(addPropertyMessage);
        }

        private Builder(List<AddPropertyMessage> addPropertyMessages) {
            this.properties(addPropertyMessages);
        }

        public Builder property(AddPropertyMessage addPropertyMessage) {
            this.properties.add(addPropertyMessage);
            return this;
        }

        /**
         * Builds the sub-builder at once, so later changes to that builder do not reach this
         * batch.
         */
        public Builder property(AddPropertyMessage.Builder builder) {
            this.property(builder.build());
            return this;
        }

        /**
         * Appends to the current list. ArrayList.addAll throws NullPointerException on a null
         * list.
         */
        public Builder properties(List<AddPropertyMessage> addPropertyMessages) {
            this.properties.addAll(addPropertyMessages);
            return this;
        }

        /**
         * Hands over the builder's own list, not a copy. Adding through the same builder after
         * build() also changes the built message.
         */
        public AddPropertiesMessage build() {
            return new AddPropertiesMessage(this.properties);
        }
    }

    /**
     * One visit call per converted property; an empty batch makes no calls.
     */
    @Override
    public void accept(TrackerVisitor visitor) {
        List<DocumentProperty> properties = TrackerJmsMessageToDocumentFunction.toDocumentProperties().apply(this);
        for (DocumentProperty prop : properties) {
            visitor.visit(prop);
        }
    }
}
