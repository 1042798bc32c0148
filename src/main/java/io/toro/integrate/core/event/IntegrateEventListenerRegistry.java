/*
 * Contract for adding and removing IntegrateEventListener instances by subscription.
 */
package io.toro.integrate.core.event;

public interface IntegrateEventListenerRegistry {
    void subscribe(IntegrateEventListener eventHandler);
    void unsubcribe(IntegrateEventListener eventHandler);
}
