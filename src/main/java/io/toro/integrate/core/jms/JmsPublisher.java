/*
 * Declares a JMS sending contract on top of Spring's JmsOperations. It adds shortcuts that send a
 * serializable object, a string or a byte array to a named destination. Request-reply variants
 * either return the reply message or pass it to a MessageListener, and reply helpers answer a
 * received message. The nested Config holds final delivery settings (persistence, time to live in
 * milliseconds, priority, acknowledgement mode) produced by its Builder. Factory creates
 * publishers either without a Config or from a given one.
 */
package io.toro.integrate.core.jms;

import com.google.common.base.Preconditions;

import io.toro.integrate.core.broker.AcknowledgementMode;

import java.io.Serializable;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import javax.jms.Message;
import javax.jms.MessageListener;

import org.springframework.jms.core.JmsOperations;
import org.springframework.jms.core.MessageCreator;

public interface JmsPublisher extends JmsOperations {

  void sendObject(String dest, Serializable object);

  void sendString(String dest, String text);

  void sendBytes(String dest, byte[] data);

  /**
   * The three overloads that return a Message hand back the reply directly, while the listener
   * overloads below pass the reply to the MessageListener instead.
   */
  javax.jms.Message sendAndReceive(String dest, Serializable object);

  javax.jms.Message sendAndReceive(String dest, String text);

  javax.jms.Message sendAndReceive(String dest, byte[] data);

  void sendAndReceive(String dest, Serializable object, MessageListener listener);

  void sendAndReceive(String dest, String text, MessageListener listener);

  void sendAndReceive(String dest, byte[] data, MessageListener listener);

  void sendAndReceive(String dest, MessageCreator messageCreator, MessageListener listener);

  void reply(Message message, MessageCreator messageCreator);

  void replyObject(Message message, Serializable object);

  void replyString(Message message, String text);

  void replyBytes(Message message, byte[] data);

  /**
   * All four fields are final and set once by the constructor, and equality and hashing use
   * exactly those four fields.
   */
  class Config {
    private final boolean persistentDelivery;
    private final long timeToLive;
    private final int priority;
    private final AcknowledgementMode acknowledgementMode;

    /**
     * Package-private, so code outside this package gets a Config only through Builder.build,
     * which is where the priority range is enforced; same-package callers bypass that check.
     */
    Config(
        boolean persistentDelivery,
        long timeToLive,
        int priority,
        AcknowledgementMode acknowledgementMode) {

      this.persistentDelivery = persistentDelivery;
      this.timeToLive = timeToLive;
      this.priority = priority;
      this.acknowledgementMode = acknowledgementMode;
    }

    public static Builder builder() {
      return new Builder();
    }

    public boolean isPersistentDelivery() {
      return persistentDelivery;
    }

    public long getTimeToLive() {
      return timeToLive;
    }

    /**
     * Converts the stored milliseconds with TimeUnit, which truncates toward coarser units: 90000
     * ms gives 90 SECONDS, and 1500 ms gives 1 SECOND.
     */
    public long getTimeToLive(TimeUnit timeUnit) {
      return timeUnit.convert(getTimeToLive(), TimeUnit.MILLISECONDS);
    }

    public int getPriority() {
      return priority;
    }

    public AcknowledgementMode getAcknowledgementMode() {
      return acknowledgementMode;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) {
        return true;
      }

      // Comparing getClass rather than using instanceof means a subclass instance never equals a
      // plain Config.
      if (o == null || getClass() != o.getClass()) {
        return false;
      }

      Config config = (Config) o;
      return persistentDelivery == config.persistentDelivery
          && timeToLive == config.timeToLive
          && priority == config.priority
          && acknowledgementMode == config.acknowledgementMode;
    }

    @Override
    public int hashCode() {
      // Hashes the same four fields that equals compares, so equal configs always produce equal
      // hash codes.
      return Objects.hash(persistentDelivery, timeToLive, priority, acknowledgementMode);
    }

    public static class Builder {
      /**
       * Defaults are persistent delivery, a time to live of 0 (the JMS value for no expiry) and
       * JMS's default priority.
       */
      private boolean persistentDelivery = true;
      private long timeToLive = 0;
      private int priority = javax.jms.Message.DEFAULT_PRIORITY;
      private AcknowledgementMode acknowledgementMode = AcknowledgementMode.AUTO_ACKNOWLEDGE;

      public Builder() {}

      public Builder persistentDelivery(boolean persistentDelivery) {
        this.persistentDelivery = persistentDelivery;
        return this;
      }

      public Builder timeToLive(long timeToLive, TimeUnit timeUnit) {
        // Normalizes to milliseconds, e.g. 2 SECONDS stores 2000; TimeUnit.convert saturates at
        // Long.MAX_VALUE instead of overflowing.
        this.timeToLive = TimeUnit.MILLISECONDS.convert(timeToLive, timeUnit);
        return this;
      }

      public Builder priority(int priority) {
        this.priority = priority;
        return this;
      }

      public Builder acknowledgementMode(AcknowledgementMode acknowledgementMode) {
        this.acknowledgementMode = acknowledgementMode;
        return this;
      }

      public Config build() {
        // The JMS priority range 0 to 9 is checked only here, and a failure throws
        // IllegalArgumentException; time to live and acknowledgement mode are not validated, so a
        // negative value or null passes.
        Preconditions.checkArgument(priority >= 0 && priority < 10, "Expected priority to be 0-9");
        return new Config(persistentDelivery, timeToLive, priority, acknowledgementMode);
      }
    }
  }

  interface Factory {
    JmsPublisher create();

    JmsPublisher create(Config config);
  }
}
