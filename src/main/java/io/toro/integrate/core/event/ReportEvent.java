/*
 * Marks an integrate event that carries the written report's path.
 */
package io.toro.integrate.core.event;

/**
 * An event about a report written at a path.
 */
public interface ReportEvent extends IntegrateEvent {

    String path();
}
