/*
 * Signals an operation attempted while a package is in a state that does not allow it. The
 * no-argument constructor routes through the SpringMessage constructor with a shared default.
 */
package io.toro.integrate.core.exception.esbpackage;

import io.toro.integrate.core.util.SpringMessage;

public class PackageInvalidStateException extends IntegratePackageException {
    private static final SpringMessage springMessage = SpringMessage.of("package.exception.invalid.package.state" +
            ".default.message").orElse("Invalid Integrate package state");

    public PackageInvalidStateException() {
        // Uses this(...) rather than super(...), so any change to the SpringMessage constructor
        // also applies to the default case.
        this(springMessage);
    }

    public PackageInvalidStateException(String format, Object... args) {
        super(format, args);
    }

    public PackageInvalidStateException(String s) {
        super(s);
    }

    public PackageInvalidStateException(SpringMessage springMessage) {
        super(springMessage);
    }
}
