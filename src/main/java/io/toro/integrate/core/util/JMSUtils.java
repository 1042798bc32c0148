/*
 * Copies map entries onto a JMS message, either as message properties or as MapMessage body
 * entries. Each value is tested against the typed setters in a fixed order, and the generic object
 * setter is the fallback. Groovy GString values become plain strings. Both methods change and
 * return the message they are given, so the result can be used in a chain.
 */
package io.toro.integrate.core.util;

import groovy.lang.GString;

import java.io.Serializable;
import java.util.Map;

import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;

/**
 * JMS-related helper methods
 */
public final class JMSUtils {
  private JMSUtils() {
    throw new AssertionError("Intentionally unimplemented");
  }

  /**
   * Populates message properties from a map
   *
   * @param message
   * @param properties
   * @return modified message
   */
  public static Message setMessageProperties(final Message message, final Map<String, Object> properties) throws JMSException {
    // A null or empty map leaves the message untouched and returns it at once.
    if (properties == null || properties.isEmpty()) {
      return message;
    }

    for (Map.Entry e : properties.entrySet()) {
      Object keyObj = e.getKey();
      // The entry is raw, so keys are checked at run time; entries whose key is not a String are
      // skipped without error.
      if (keyObj instanceof String) {
        String key = (String) keyObj;
        // Boolean is tested first, but the order matters little because each value matches at most
        // one of these wrapper types.
        if (e.getValue() instanceof Boolean) {
          message.setBooleanProperty(key, (Boolean) e.getValue());
          continue;
        }
        if (e.getValue() instanceof Byte) {
          message.setByteProperty(key, (Byte) e.getValue());
          continue;
        }
        if (e.getValue() instanceof Double) {
          message.setDoubleProperty(key, (Double) e.getValue());
          continue;
        }
        if (e.getValue() instanceof Float) {
          message.setFloatProperty(key, (Float) e.getValue());
          continue;
        }
        if (e.getValue() instanceof Integer) {
          message.setIntProperty(key, (Integer) e.getValue());
          continue;
        }
        if (e.getValue() instanceof Long) {
          message.setLongProperty(key, (Long) e.getValue());
          continue;
        }
        if (e.getValue() instanceof Short) {
          message.setShortProperty(key, (Short) e.getValue());
          continue;
        }
        if (e.getValue() instanceof String) {
          message.setStringProperty(key, (String) e.getValue());
          continue;
        }
        // A GString is sent as its toString text, since setObjectProperty in JMS accepts only
        // primitive wrappers and String.
        if (e.getValue() instanceof GString) {
          message.setStringProperty(key, e.getValue().toString());
          continue;
        }
        //Default, just use setObjectProperty
        message.setObjectProperty(key, e.getValue());
      }
    }

    return message;
  }

  /**
   * Populates MapMessage
   *
   * @param message
   * @param properties
   * @return
   */
  public static MapMessage populateMapMessage(MapMessage message, Map<String, Serializable> properties) throws JMSException {
    // There is no null or empty check here, so a null map throws NullPointerException before
    // anything is set.
    for (Map.Entry<String, Serializable> e : properties.entrySet()) {
      String key = e.getKey();
      if (e.getValue() instanceof Boolean) {
        message.setBoolean(key, (Boolean) e.getValue());
        continue;
      }
      if (e.getValue() instanceof Byte) {
        message.setByte(key, (Byte) e.getValue());
        continue;
      }
      // byte[] and Character have setters on MapMessage bodies but not among message properties,
      // so only this method handles them.
      if (e.getValue() instanceof byte[]) {
        message.setBytes(key, (byte[]) e.getValue());
        continue;
      }
      if (e.getValue() instanceof Character) {
        message.setChar(key, (Character) e.getValue());
        continue;
      }
      if (e.getValue() instanceof Double) {
        message.setDouble(key, (Double) e.getValue());
        continue;
      }
      if (e.getValue() instanceof Float) {
        message.setFloat(key, (Float) e.getValue());
        continue;
      }
      if (e.getValue() instanceof Integer) {
        message.setInt(key, (Integer) e.getValue());
        continue;
      }
      if (e.getValue() instanceof Long) {
        message.setLong(key, (Long) e.getValue());
        continue;
      }
      if (e.getValue() instanceof Short) {
        message.setShort(key, (Short) e.getValue());
        continue;
      }
      if (e.getValue() instanceof String) {
        message.setString(key, (String) e.getValue());
        continue;
      }
      // Same GString handling as for properties: the interpolated text is stored as a plain
      // String.
      if (e.getValue() instanceof GString) {
        message.setString(key, e.getValue().toString());
        continue;
      }

      //Default, just use setObject
      message.setObject(key, e.getValue());
    }

    // The same message object is returned, now carrying the map's entries.
    return message;
  }
}
