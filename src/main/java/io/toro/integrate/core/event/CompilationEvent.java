/*
 * Marks an integrate event that carries the compiled file's path.
 */
package io.toro.integrate.core.event;

import java.nio.file.Path;

/**
 * An event about the compilation of a file.
 */
public interface CompilationEvent extends IntegrateEvent {

    Path file();
}
