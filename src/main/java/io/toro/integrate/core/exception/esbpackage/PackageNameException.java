/*
 * Signals an invalid package name. Because it extends PackageFormatException, any handler for
 * format errors also catches it.
 */
package io.toro.integrate.core.exception.esbpackage;

import io.toro.integrate.core.util.SpringMessage;

public class PackageNameException extends PackageFormatException {
    private static final String[] MESSAGE_CODE = {"package.exception.invalid.name.default.message"};

    /**
     * The fallback text states the naming rule: letters, numbers, hyphens and underscores only,
     * under 50 characters. Only the no-argument constructor uses it.
     */
    private static final SpringMessage springMessage = SpringMessage.of("package.exception.invalid.name.default" +
            ".message").orElse("Integrate Package name is invalid. A valid package name contain only characters, numbers, hyphens, and underscores, and less than 50 characters in length");

    public PackageNameException() {
        super(springMessage);
    }

    public PackageNameException(String format, Object... args) {
        super(format, args);
    }

    public PackageNameException(String s) {
        super(s);
    }
}
