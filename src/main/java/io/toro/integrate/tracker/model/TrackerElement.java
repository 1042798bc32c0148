/*
 * Marks serializable tracker objects that accept a TrackerVisitor.
 */
package io.toro.integrate.tracker.model;

import java.io.Serializable;

public interface TrackerElement extends Serializable {
    void accept(TrackerVisitor visitor);
}
