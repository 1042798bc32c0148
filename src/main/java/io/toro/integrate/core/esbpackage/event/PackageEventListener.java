package io.toro.integrate.core.esbpackage.event;

import io.toro.integrate.core.esbpackage.model.ESBPackage;
import io.toro.integrate.core.exception.ToroException;
import io.toro.integrate.core.ipackage.Package;

/**
 * Package Event Listener
 */
public interface PackageEventListener {

    /**
     * Called before the package has been started, stopped, enabled or disabled.
     *
     * @param esbPackage The package to be started, stopped, enabled or disabled
     * @param packageEvent The event being handled
     * @throws ToroException if something goes wrong
     */
    @Deprecated
    default void preHandle(ESBPackage esbPackage, Package.Event packageEvent) throws ToroException {

    }

    /**
     * Called after the package has been started, stopped, enabled or disabled.
     *
     * @param esbPackage The package that was started, stopped, enabled or disabled
     * @param packageEvent The event being handled
     * @throws ToroException if something goes wrong
     */
    @Deprecated
    void postHandle(ESBPackage esbPackage, Package.Event packageEvent) throws ToroException;

}
