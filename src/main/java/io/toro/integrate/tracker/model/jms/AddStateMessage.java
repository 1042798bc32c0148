/*
 * JMS payload that records a document entering a named state, optionally with a content snapshot,
 * a filename and an index flag. Builder requires internalId and stateName, and stamps the time at
 * build() if none was given. Content can be given as bytes, as any object's toString text or as a
 * throwable's stack trace. accept converts the message to a DocumentState through
 * TrackerJmsMessageToDocumentFunction for the visitor.
 */
package io.toro.integrate.tracker.model.jms;

import io.toro.integrate.tracker.jms.TrackerJmsMessageToDocumentFunction;
import io.toro.integrate.tracker.model.DocumentState;
import io.toro.integrate.tracker.model.TrackerElement;
import io.toro.integrate.tracker.model.TrackerVisitor;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Timestamp;
import java.util.Objects;
import java.util.Optional;

public class AddStateMessage extends TrackerJMSMessage implements TrackerElement {
    private String internalId;
    private Timestamp timeReceived;
    private String stateName;
    private String filename;
    private byte[] content;
    private boolean index;

    public AddStateMessage(String internalId, String stateName, String filename,
                           byte[] content, boolean index, Timestamp timeReceived) {
        this.internalId = internalId;
        this.stateName = stateName;
        this.filename = filename;
        this.content = content;
        this.index = index;
        this.timeReceived = timeReceived;
    }

    /**
     * Same as the full constructor, with timeReceived set to the current wall-clock time.
     */
    public AddStateMessage(String internalId, String stateName, String filename, byte[] content, boolean index) {
        this(internalId, stateName, filename, content, index, new Timestamp(System.currentTimeMillis()));
    }


    public static Builder builder() {
        return new Builder();
    }

    public static Builder builder(String internalId, String stateName) {
        return new Builder(internalId, stateName);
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

    public String getStateName() {
        return stateName;
    }

    public void setStateName(String stateName) {
        this.stateName = stateName;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public byte[] getContent() {
        return content;
    }

    public void setContent(byte[] content) {
        this.content = content;
    }

    public boolean isIndex() {
        return index;
    }

    public void setIndex(boolean index) {
        this.index = index;
    }

    public static class Builder {
        private String internalId;
        private String stateName;
        private String filename;
        private byte[] content;
        /**
         * Starts false; only a content() call that stores data, or index(true), turns it on.
         */
        private boolean index;
        /**
         * An empty Optional means no time was given; build() then uses the current time.
         */
        private Optional<Timestamp> timeReceived;

        private Builder() {
            this.timeReceived = Optional.empty();
        }

        /**
         * Reached through AddStateMessage.builder(id, state) and pre-fills both required fields.
         */
        private Builder(String internalId, String stateName) {
            this.internalId = internalId;
            this.stateName = stateName;
            this.timeReceived = Optional.empty();
        }

        public Builder internalId(String documentId) {
            this.internalId = documentId;
            return this;
        }

        public Builder stateName(String stateName) {
            this.stateName = stateName;
            return this;
        }

        /**
         * Null or zero-length arrays are ignored: content(new byte[0], "x") leaves any earlier
         * content and filename and does not set index. Stored content forces index to true.
         */
        public Builder content(byte[] content, String filename) {
            if (content != null && content.length > 0) {
                this.filename = filename;
                this.content = content;
                this.index = true;
            }

            return this;
        }

        /**
         * Stores the object's toString text, encoded with the platform default charset. A byte
         * array passed with static type Object lands here instead of in the byte[] overload, so
         * its toString text is stored, not its bytes.
         */
        public Builder content(Object content, String filename) {
            if (content != null) {
                this.filename = filename;
                this.content = content.toString().getBytes();
                this.index = true;
            }

            return this;
        }

        /**
         * Prints the stack trace into a StringWriter, then hands the writer to the Object
         * overload, which stores its text. A null throwable throws NullPointerException at
         * printStackTrace.
         */
        public Builder content(Throwable throwable, String filename) {
            StringWriter sw = new StringWriter();
            throwable.printStackTrace(new PrintWriter(sw));
            return content(sw, filename);
        }

        public Builder index(boolean index) {
            this.index = index;
            return this;
        }

        /**
         * Passing null clears a time set earlier, so build() stamps the current time.
         */
        public Builder timeReceived(Timestamp timeReceived) {
            this.timeReceived = Optional.ofNullable(timeReceived);
            return this;
        }

        /**
         * Both checks throw NullPointerException. filename and content may stay null.
         */
        public AddStateMessage build() {
            Objects.requireNonNull(this.internalId, "internalId must not be null");
            Objects.requireNonNull(this.stateName, "stateName must not be nul");
            // The stamp is written back into the builder, so repeated builds share the first
            // build's time.
            if (!this.timeReceived.isPresent()) {
                this.timeReceived = Optional.of(new Timestamp(System.currentTimeMillis()));
            }


            return new AddStateMessage(this.internalId, this.stateName, this.filename,
                    this.content, this.index, this.timeReceived.get());
        }
    }

    @Override
    public void accept(TrackerVisitor visitor) {
        visitor.visit(TrackerJmsMessageToDocumentFunction.toDocumentState().apply(this));
    }
}
