/*
 * Signals an attempt to change a system package. Its constructors forward their arguments
 * unchanged to IntegratePackageException.
 */
package io.toro.integrate.core.exception.esbpackage;

import io.toro.integrate.core.util.SpringMessage;

public class UnmodifiableSystemPackageException extends IntegratePackageException {
    /**
     * Shared default built once from a message key, with fallback text given to orElse.
     */
    private static final SpringMessage springMessage = SpringMessage.of("package.exception.unmodifiable.system.package" +
            ".default.message")
            .orElse("System Package is not allowed for any modification");

    public UnmodifiableSystemPackageException() {
        super(springMessage);
    }

    public UnmodifiableSystemPackageException(String format, Object... args) {
        super(format, args);
    }

    public UnmodifiableSystemPackageException(String s) {
        super(s);
    }

    public UnmodifiableSystemPackageException(SpringMessage springMessage) {
        super(springMessage);
    }
}
