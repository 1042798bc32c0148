/*
 * Signals that an Integrate Package cannot start because its context path is already in use. The
 * no-argument constructor uses a shared SpringMessage built from a message key plus fallback text.
 * The other constructors hand their arguments unchanged to IntegratePackageException.
 */
package io.toro.integrate.core.exception.esbpackage;

import io.toro.integrate.core.util.SpringMessage;

public class ContextPathConflictException extends IntegratePackageException {
    /**
     * Static, so it is built once when the class loads and shared by every no-argument instance.
     */
    private static final SpringMessage springMessage = SpringMessage.of("package.exception.context.path.conflict.default" +
            ".message")
            .orElse("Unable to start Integrate Package. Integrate Package context Path is already in use.");

    public ContextPathConflictException() {
        super(springMessage);
    }

    public ContextPathConflictException(String format, Object... args) {
        super(format, args);
    }

    public ContextPathConflictException(String s) {
        super(s);
    }

    public ContextPathConflictException(SpringMessage springMessage) {
        super(springMessage);
    }

}
