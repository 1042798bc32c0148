/*
 * Contract for adding and removing PackageEventListener instances and for announcing package
 * events through preHandle and postHandle, which mirror the listener's two callbacks.
 */
package io.toro.integrate.core.esbpackage.event;

import io.toro.integrate.core.esbpackage.model.ESBPackage;
import io.toro.integrate.core.ipackage.Package;

public interface PackageEventPublisher {

    public void subscribe(PackageEventListener packageEventListener);

    public void unsubscribe(PackageEventListener packageEventListener);

    @Deprecated
    public void preHandle(final ESBPackage esbPackage, final Package.Event packageEvent);

    @Deprecated
    public void postHandle(final ESBPackage esbPackage, final Package.Event packageEvent);
}
