/*
 * Contract for sending an IntegrateEvent; delivery is left to implementations.
 */
package io.toro.integrate.core.event;

public interface IntegrateEventPublisher {
    void publish(IntegrateEvent integrateEvent);
}
