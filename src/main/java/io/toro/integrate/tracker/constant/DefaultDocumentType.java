/*
 * Fixed document types, each carrying display text that toString and getType both return, so
 * toString gives text such as "REST Alias" rather than the constant name.
 */
package io.toro.integrate.tracker.constant;

/**
 * Well known document types that are logged to the document tracking database.
 *
 */
public enum DefaultDocumentType {
    DIRECTORY_WATCHER("Directory Watcher"),
    EMAIL("E-Mail"),
    SCHEDULER("Scheduler"),
    JMS("JMS"),
    KAFKA_LISTENER("Kafka Listener"),
    FTP_CLIENT("FTP Client"),
    FTP_SERVER("FTP Server"),
    URL_ALIAS("REST Alias"),
    RSS("RSS"),
    JABBER("Jabber"),
    TRACKER_RESUBMIT("Tracker Resubmit");

    private final String type;

    DefaultDocumentType(String documentType) {
        this.type = documentType;
    }

    public String toString() {
        return this.type;
    }

    public String getType() {
        return this.type;
    }

    /**
     * Compares the display text ignoring case, so URL_ALIAS.isEqual("rest alias") is true. A null
     * argument always gives false.
     */
    public boolean isEqual(String documentType) {
        return ( documentType != null ? this.type.equalsIgnoreCase(documentType) : false );
    }
}
