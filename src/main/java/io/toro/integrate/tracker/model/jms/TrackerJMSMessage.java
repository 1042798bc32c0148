/*
 * Serializable base class shared by the tracker JMS message classes.
 */
package io.toro.integrate.tracker.model.jms;

import java.io.Serializable;

public class TrackerJMSMessage implements Serializable {

    public TrackerJMSMessage() {
    }
}
