/*
 * Signals a malformed package definition. It is also the parent of PackageNameException.
 */
package io.toro.integrate.core.exception.esbpackage;

import io.toro.integrate.core.util.SpringMessage;

public class PackageFormatException extends IntegratePackageException {
    private static final SpringMessage springMessage = SpringMessage.of("package.exception.invalid.package.format")
            .orElse("Integrate Package invalid format. Ensure Integrate Package values is populated properly");

    public PackageFormatException(String format, Object... args) {
        super(format, args);
    }

    public PackageFormatException(String s) {
        super(s);
    }

    public PackageFormatException() {
        // Delegates through this(...), so the no-argument form takes the same SpringMessage path
        // that PackageNameException relies on through super(springMessage).
        this(springMessage);
    }

    public PackageFormatException(SpringMessage springMessage) {
        super(springMessage);
    }
}
