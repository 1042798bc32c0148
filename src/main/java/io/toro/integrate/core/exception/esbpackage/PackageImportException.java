/*
 * Signals a failed package import. The no-argument form uses a shared default SpringMessage. The
 * remaining constructors pass a format with arguments, a cause, a plain string or a caller's
 * SpringMessage unchanged to IntegratePackageException.
 */
package io.toro.integrate.core.exception.esbpackage;

import io.toro.integrate.core.util.SpringMessage;

public class PackageImportException extends IntegratePackageException {
    /**
     * Static, so it is built once and shared. Used only by the no-argument constructor.
     */
    private static final SpringMessage springMessage = SpringMessage.of("package.exception.import.default.message")
            .orElse("Unable to import Integrate Package");

    public PackageImportException() {
        super(springMessage);
    }

    public PackageImportException(String format, Object... args) {
        super(format, args);
    }

    public PackageImportException(String format, Throwable throwable, Object... args) {
        super(format, throwable, args);
    }

    public PackageImportException(String s, Throwable throwable) {
        super(s, throwable);
    }

    public PackageImportException(String s) {
        super(s);
    }

    public PackageImportException(Throwable throwable) {
        super(throwable);
    }

    public PackageImportException(SpringMessage springMessage) {
        super(springMessage);
    }
}
