/*
 * Signals a cyclic dependency among Integrate Packages. Each constructor forwards its arguments
 * unchanged to IntegratePackageException.
 */
package io.toro.integrate.core.exception.esbpackage;

public class CyclicDependencyException extends IntegratePackageException {
    public CyclicDependencyException() {
        // Unlike most sibling exceptions, the default text here is a fixed literal rather than a
        // SpringMessage.
        super("Integrate Package contains cyclic dependecy");
    }
    public CyclicDependencyException(String format, Object... args) {
        super(format, args);
    }

    public CyclicDependencyException(String format, Throwable throwable, Object... args) {
        super(format, throwable, args);
    }

    public CyclicDependencyException(String s, Throwable throwable) {
        super(s, throwable);
    }

    public CyclicDependencyException(String s) {
        super(s);
    }

    public CyclicDependencyException(Throwable throwable) {
        super(throwable);
    }
}
