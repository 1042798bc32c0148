/*
 * Exposes the path of a file on the server's file system.
 */
package io.toro.integrate.core.fs;

import java.nio.file.Path;

/**
 * A file of the server's file system.
 */
public interface FileInfo {

    Path path();
}
