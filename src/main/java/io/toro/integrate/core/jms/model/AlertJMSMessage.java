/*
 * Serializable alert payload carrying a source, a severity, message text and an ordered map of
 * extra serializable properties. DESTINATION_NAME is computed once as the qualified name of a
 * topic destination. Constructors and setters fill the fields, and toString renders all four.
 */
package io.toro.integrate.core.jms.model;

import io.toro.integrate.core.broker.Destination;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

public class AlertJMSMessage implements Serializable {
  /**
   * Evaluated once at class initialization, so every use shares the same qualified string.
   */
  public static final String DESTINATION_NAME =
      Destination.create(Destination.Type.TOPIC, "io.toro.integrate.alert.AlertQueue")
          .qualifiedName();

  /**
   * These defaults mean a no-arg instance has an empty source, severity 0 and the text "OK" rather
   * than nulls.
   */
  private String source = "";
  private int severity = 0;
  private String message = "OK";
  // Optional additional data that can be added to the alert
  private LinkedHashMap<Serializable, Serializable> properties = new LinkedHashMap<>();

  public AlertJMSMessage() {
  }

  public AlertJMSMessage(String message) {
    this.message = message;
  }

  public AlertJMSMessage(String message, int severity) {
    this.message = message;
    this.severity = severity;
  }

  public AlertJMSMessage(String message, String source) {
    this.message = message;
    this.source = source;
  }

  public AlertJMSMessage(String message, String source, int severity) {
    this.message = message;
    this.source = source;
    this.severity = severity;
  }

  /**
   * The caller's map is copied into a new LinkedHashMap, keeping its iteration order and detaching
   * later changes to it; a null map leaves the empty default in place.
   */
  public AlertJMSMessage(
      String message, String source, int severity, Map<Serializable, Serializable> properties) {
    this.message = message;
    this.source = source;
    this.severity = severity;
    if (properties != null) {
      this.properties = new LinkedHashMap<>(properties);
    }
  }

  public String getSource() {
    return source;
  }

  public void setSource(String source) {
    this.source = source;
  }

  public int getSeverity() {
    return severity;
  }

  public void setSeverity(int severity) {
    this.severity = severity;
  }

  public String getMessage() {
    return message;
  }

  public void setMessage(String message) {
    this.message = message;
  }

  /**
   * Returns the internal map itself, not a copy, so changes made through it alter this alert.
   */
  public Map<Serializable, Serializable> getProperties() {
    return properties;
  }

  /**
   * A null argument is ignored and keeps the current properties rather than clearing them.
   */
  public void setProperties(Map<Serializable, Serializable> properties) {
    if (properties != null) {
      this.properties = new LinkedHashMap<>(properties);
    }
  }

  @Override
  public String toString() {
    return "AlertJMSMessage [source="
        + source
        + ", severity="
        + severity
        + ", message="
        + message
        + ", properties="
        + properties
        + "]";
  }
}
