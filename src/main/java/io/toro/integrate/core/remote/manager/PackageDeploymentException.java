/*
 * A checked deployment failure, so callers must catch or declare it; its four constructors pass
 * their message and cause straight to Exception.
 */
package io.toro.integrate.core.remote.manager;

/**
 * Represents a package deployment failure
 */
public class PackageDeploymentException extends Exception {

    public PackageDeploymentException() {
    }

    public PackageDeploymentException(String message, Throwable cause) {
        super(message, cause);
    }

    public PackageDeploymentException(String message) {
        super(message);
    }

    public PackageDeploymentException(Throwable cause) {
        super(cause);
    }
}
