package io.toro.integrate.core.event;

/**
 * An event that IntegrateEventPublisher hands to its listeners.
 */
public interface IntegrateEvent {
}
