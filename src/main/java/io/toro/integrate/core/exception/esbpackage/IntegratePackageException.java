/*
 * Checked base class for package errors, built on ToroException. Every constructor forwards its
 * arguments unchanged to the superclass. Subclasses in this package extend it and reuse its
 * format, cause and SpringMessage constructors. The no-argument form falls back to a shared
 * default SpringMessage.
 */
package io.toro.integrate.core.exception.esbpackage;

import io.toro.integrate.core.exception.ToroException;
import io.toro.integrate.core.util.SpringMessage;

public class IntegratePackageException extends ToroException {
    /**
     * Static, so it is built once per class load and reused by every no-argument instance. The
     * message key is the same one that IntegratePackageRuntimeException uses.
     */
    private static final SpringMessage springMessage = SpringMessage.of("package.exception.default.message")
            .orElse("Integrate Package encounter an exception");

    public IntegratePackageException() {
        super(springMessage);
    }

    public IntegratePackageException(String format, Object... args) {
        super(format, args);
    }

    public IntegratePackageException(String format, Throwable throwable, Object... args) {
        super(format, throwable, args);
    }

    public IntegratePackageException(String s, Throwable throwable) {
        super(s, throwable);
    }

    public IntegratePackageException(String s) {
        super(s);
    }

    public IntegratePackageException(Throwable throwable) {
        super(throwable);
    }

    public IntegratePackageException(SpringMessage springMessage) {
        super(springMessage);
    }
}
