package io.toro.integrate.tracker.model.search;

/**
 * Marker interface for all elements that can be added to DocumentElementsCollection
 */
public interface DocumentElement {
}
