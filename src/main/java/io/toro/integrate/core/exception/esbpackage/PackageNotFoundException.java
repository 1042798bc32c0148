/*
 * Signals a lookup of a package that does not exist. Its constructors forward their arguments
 * unchanged to IntegratePackageException.
 */
package io.toro.integrate.core.exception.esbpackage;

import io.toro.integrate.core.util.SpringMessage;

public class PackageNotFoundException extends IntegratePackageException {
    /**
     * Built once and shared by every no-argument instance.
     */
    private static final SpringMessage springMessage = SpringMessage.of("package.exception.package.not.found" +
            ".default.message").orElse("Integrate package not found");

    public PackageNotFoundException() {
        super(springMessage);
    }

    public PackageNotFoundException(String format, Object... args) {
        super(format, args);
    }

    public PackageNotFoundException(String s) {
        super(s);
    }

    public PackageNotFoundException(SpringMessage springMessage) {
        super(springMessage);
    }
}
