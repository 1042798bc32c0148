/*
 * JMS payload that carries everything needed to register a new tracked document. It holds the
 * document's two ids, type, sender, receiver, initial state, user, optional content with a
 * filename, an index flag, free-form properties and a receive time. It can be made directly
 * through a constructor, or through Builder, which checks the required fields and generates
 * missing ids and the timestamp. Unlike the other add-messages it does not implement
 * TrackerElement, so a visitor cannot walk it.
 */
package io.toro.integrate.tracker.model.jms;

import com.google.common.base.Preconditions;

import io.toro.integrate.core.solr.util.SolrUtils;
import io.toro.integrate.tracker.service.TrackerUtils;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang.StringUtils;

public class AddDocumentMessage extends TrackerJMSMessage {
    private String internalId;
    private String externalId;
    private String documentTypeId;
    private String senderId;
    private String receiverId;
    private String userName;
    private String stateName;
    private byte[] content;
    private String filename;
    private boolean index = true;
    private Map<String, String> properties = new HashMap<>();
    private Timestamp timeReceived;

    public AddDocumentMessage(String internalId, String externalId, String documentTypeId, String senderId,
                              String receiverId, String stateName, String userName, byte[] content, String filename,
                              boolean index, Map<String, String> properties, Timestamp timeReceived) {
        this.internalId = internalId;
        this.externalId = externalId;
        this.documentTypeId = documentTypeId;
        this.senderId = senderId;
        this.receiverId = receiverId;
        this.userName = userName;
        this.stateName = stateName;
        this.content = content;
        this.filename = filename;
        this.properties = properties;
        this.index = index;
        this.timeReceived = timeReceived;
    }

    /**
     * Same as the full constructor, but timeReceived is the wall-clock time at construction.
     */
    public AddDocumentMessage(String internalId, String externalId, String documentTypeId, String senderId,
                              String receiverId, String stateName, String userName, byte[] content, String filename,
                              boolean index, Map<String, String> properties) {
        this(internalId, externalId, documentTypeId, senderId, receiverId, stateName, userName, content, filename,
                index, properties, new Timestamp(System.currentTimeMillis()));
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

    public String getExternalId() {
        return externalId;
    }

    public void setExternalId(String externalId) {
        this.externalId = externalId;
    }

    public String getDocumentTypeId() {
        return documentTypeId;
    }

    public void setDocumentTypeId(String documentTypeId) {
        this.documentTypeId = documentTypeId;
    }

    public String getSenderId() {
        return senderId;
    }

    public void setSenderId(String senderId) {
        this.senderId = senderId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getReceiverId() {
        return receiverId;
    }

    public void setReceiverId(String receiverId) {
        this.receiverId = receiverId;
    }

    public String getStateName() {
        return stateName;
    }

    public void setStateName(String stateName) {
        this.stateName = stateName;
    }

    /**
     * Returns the stored array itself, so changes the caller makes to it are visible in the
     * message.
     */
    public byte[] getContent() {
        return content;
    }

    public void setContent(byte[] content) {
        this.content = content;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public Timestamp getTimeReceived() {
        return timeReceived;
    }

    public void setTimeReceived(Timestamp timeReceived) {
        this.timeReceived = timeReceived;
    }

    /**
     * Returns the live map. When it came from Builder.properties(map), it is the very map the
     * caller passed in.
     */
    public Map<String, String> getProperties() {
        return properties;
    }

    public void setProperties(Map<String, String> properties) {
        this.properties = properties;
    }

    public boolean isIndex() {
        return index;
    }

    public void setIndex(boolean index) {
        this.index = index;
    }

    /**
     * Collects the fields one call at a time and validates them only in build(). Each setter
     * returns this, so calls can be chained.
     */
    public static class Builder {
        private String internalId;
        private String externalId;
        private String documentTypeId;
        private String senderId;
        private String receiverId;
        private String userName;
        private String stateName;
        private byte[] content;
        private String filename;
        /**
         * Starts false here, unlike the outer field. Only content() with non-null bytes or an
         * explicit index(true) turns it on.
         */
        private boolean index;
        /**
         * Optional lets build() tell an unset time from a set one. timeReceived(null) counts as
         * unset.
         */
        private Optional<Timestamp> timeReceived;
        private Map<String, String> properties = new HashMap<>();

        private Builder() {
            this.timeReceived = Optional.empty();
        }

        public Builder internalId(String internalId) {
            this.internalId = internalId;
            return this;
        }

        public Builder externalId(String externalId) {
            this.externalId = externalId;
            return this;
        }

        public Builder documentTypeId(String documentTypeId) {
            this.documentTypeId = documentTypeId;
            return this;
        }

        public Builder senderId(String senderId) {
            this.senderId = senderId;
            return this;
        }

        public Builder receiverId(String receiverId) {
            this.receiverId = receiverId;
            return this;
        }

        public Builder username(String userName) {
            this.userName = userName;
            return this;
        }

        public Builder stateName(String stateName) {
            this.stateName = stateName;
            return this;
        }

        /**
         * Null content is ignored, keeping any earlier content and filename. Non-null content also
         * forces index to true, so index(false) works only if called after this method: content(b,
         * "a.xml").index(false) ends with index false, while the reverse order ends with it true.
         */
        public Builder content(byte[] content, String filename) {
            if (content != null) {
                this.content = content;
                this.filename = filename;
                this.index = true;
            }

            return this;
        }

        public Builder index(boolean index) {
            this.index = index;
            return this;
        }

        public Builder timeReceived(Timestamp timeReceived) {
            this.timeReceived = Optional.ofNullable(timeReceived);
            return this;
        }

        /**
         * Pairs with a blank key or value are dropped without notice, so property("k", " ") adds
         * nothing. A repeated key replaces the earlier value.
         */
        public Builder property(String key, String value) {
            if (StringUtils.isNotBlank(key) && StringUtils.isNotBlank(value)) {
                properties.put(key, value);
            }

            return this;
        }

        /**
         * Swaps in the caller's map instead of merging. Entries added earlier through property()
         * are lost, and later property() calls write into the caller's map. A null argument leaves
         * the current map in place.
         */
        public Builder properties(Map<String, String> properties) {
            if (properties != null) {
                this.properties = properties;
            }

            return this;
        }

        /**
         * The four null checks throw NullPointerException with the given message. Empty strings
         * pass them.
         */
        public AddDocumentMessage build() {
            Preconditions.checkNotNull(documentTypeId, "documentTypeId cannot be null");
            Preconditions.checkNotNull(senderId, "senderId cannot be null");
            Preconditions.checkNotNull(receiverId, "receiverId cannot be null");
            Preconditions.checkNotNull(stateName, "stateName cannot be null");
            // The generated id is written back into the builder's field, so a second build() on
            // the same builder reuses it. orElse evaluates its argument even when an id was
            // already set.
            internalId = Optional.ofNullable(internalId).orElse(SolrUtils.generateID());
            // Fills a missing external id from TrackerUtils in the same way, again storing it in
            // the builder.
            externalId = Optional.ofNullable(externalId).orElse(TrackerUtils.generateExternalID());
            // The time is taken at build, not when the builder was created. Once taken it stays
            // fixed for any later build().
            if (!timeReceived.isPresent()) {
                timeReceived = Optional.of(new Timestamp(System.currentTimeMillis()));
            }

            return new AddDocumentMessage(internalId, externalId, documentTypeId, senderId, receiverId, stateName,
                    userName, content, filename, index, properties, timeReceived.get());
        }
    }
}
