/*
 * supports defaults to true, so listeners accept every event unless overridden.
 */
package io.toro.integrate.core.event;

public interface IntegrateEventListener {
    default boolean supports(IntegrateEvent integrateEvent){
        return true;
    }
    void handle(IntegrateEvent integrateEvent);
}
