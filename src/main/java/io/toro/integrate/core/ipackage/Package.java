/*
 * Declares a package's lifecycle statuses, the events passed to package event listeners, and a
 * marker type for package settings.
 */
package io.toro.integrate.core.ipackage;

/**
 * A package of services, endpoints and settings; {@link io.toro.integrate.core.esbpackage.model.ESBPackage}
 * is its implementation.
 */
public interface Package {

    enum Status {
        STOPPED, PENDING_START, STARTED, STARTED_WITH_ERROR, ERROR
    }

    /** What happened to a package, as told to the package event listeners. */
    enum Event {
        /**
         * ServiceInvoker drops its cached groups on COMPILED and DISABLED.
         */
        STARTED, STOPPED, ENABLED, DISABLED, COMPILED
    }

    /** Settings applied to a package by PackageManager.configurePackage. */
    interface Configuration {
    }
}
