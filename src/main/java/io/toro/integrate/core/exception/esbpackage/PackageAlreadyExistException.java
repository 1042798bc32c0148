/*
 * Signals an attempt to create a package whose name is already taken.
 */
package io.toro.integrate.core.exception.esbpackage;

import io.toro.integrate.core.util.SpringMessage;

public class PackageAlreadyExistException extends IntegratePackageException {
    public PackageAlreadyExistException(SpringMessage springMessage) {
        super(springMessage);
    }

    public PackageAlreadyExistException(String packageName) {
        // For example, a packageName of "orders" gives "Integrate Package [orders] already
        // exists".
        super(String.format("Integrate Package [%s] already exists", packageName));
    }
}
