/*
 * Signals a change attempted on a read-only package. Every constructor also attaches the same
 * message code after calling super.
 */
package io.toro.integrate.core.exception.esbpackage;

public class ReadOnlyPackageException extends IntegratePackageException {
    private static final String[] MESSAGE_CODE = {"package.exception.read.only.package.default.message"};


    public ReadOnlyPackageException() {
        super("Integrate Package is read only. Any modification is not allowed.");
        // Must run after super, because the superclass has to exist first. This tags each instance
        // with the fixed code, whatever text it carries.
        setMessageCode(MESSAGE_CODE);
    }

    public ReadOnlyPackageException(String format, Object... args) {
        super(format, args);
        setMessageCode(MESSAGE_CODE);
    }

    public ReadOnlyPackageException(String s) {
        super(s);
        setMessageCode(MESSAGE_CODE);
    }

}
