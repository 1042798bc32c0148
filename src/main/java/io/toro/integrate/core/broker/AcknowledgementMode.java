package io.toro.integrate.core.broker;

import javax.jms.Session;

/**
 * How a JMS session acknowledges the messages it receives: the {@link Session} modes.
 */
public enum AcknowledgementMode {
    SESSION_TRANSACTED(Session.SESSION_TRANSACTED),
    AUTO_ACKNOWLEDGE(Session.AUTO_ACKNOWLEDGE),
    CLIENT_ACKNOWLEDGE(Session.CLIENT_ACKNOWLEDGE),
    DUPS_OK_ACKNOWLEDGE(Session.DUPS_OK_ACKNOWLEDGE);

    private final int mode;

    AcknowledgementMode(int mode) {
        this.mode = mode;
    }

    public int getMode() {
        return mode;
    }

    /** @throws IllegalArgumentException for a value that is no {@link Session} mode */
    public static AcknowledgementMode from(int mode) {
        for (AcknowledgementMode value : values()) {
            if (value.mode == mode) {
                return value;
            }
        }
        throw new IllegalArgumentException("No acknowledgement mode " + mode);
    }
}
