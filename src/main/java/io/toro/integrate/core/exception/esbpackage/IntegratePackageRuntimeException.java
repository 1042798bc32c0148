/*
 * Unchecked counterpart of IntegratePackageException, built on ToroRuntimeException. Its
 * constructor set mirrors that class and forwards each argument unchanged. It suits code paths
 * that cannot declare a checked exception.
 */
package io.toro.integrate.core.exception.esbpackage;

import io.toro.integrate.core.exception.ToroRuntimeException;
import io.toro.integrate.core.util.SpringMessage;

public class IntegratePackageRuntimeException extends ToroRuntimeException {
    /**
     * Uses the same key and fallback text as IntegratePackageException, so the default message
     * reads the same whichever of the two is thrown.
     */
    private static final SpringMessage springMessage = SpringMessage.of("package.exception.default.message").orElse("Integrate Package encounter an exception");

    public IntegratePackageRuntimeException() {
        super(springMessage);
    }

    public IntegratePackageRuntimeException(String format, Object... args) {
        super(format, args);
    }

    public IntegratePackageRuntimeException(String format, Throwable throwable, Object... args) {
        super(format, throwable, args);
    }

    public IntegratePackageRuntimeException(String s, Throwable throwable) {
        super(s, throwable);
    }

    public IntegratePackageRuntimeException(String s) {
        super(s);
    }

    public IntegratePackageRuntimeException(Throwable throwable) {
        super(throwable);
    }

    public IntegratePackageRuntimeException(SpringMessage springMessage) {
        super(springMessage);
    }

}
