/*
 * Empty serializable base class for tracker entities such as DocumentType.
 */
package io.toro.integrate.tracker.model;

import java.io.Serializable;

public class TrackerModel implements Serializable {
}
