package io.toro.integrate.context;

import com.google.common.base.Preconditions;

import java.util.Optional;
import java.util.function.Supplier;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * Application Context Holder
 *
 * @see ApplicationContextAware
 */
public final class ApplicationContextHolder implements ApplicationContextAware {
    /**
     * Static, so every holder instance Spring creates shares one context; it stays null until
     * setApplicationContext runs.
     */
    private static ApplicationContext applicationContext;

    public static Optional<ApplicationContext> context() {
        return Optional.ofNullable(applicationContext);
    }

    /**
     * @return returns a Supplier of the ApplicationContext instance, that will dynamically set the value
     *          depending on the current value of the applicationContext
     */
    public static Supplier<ApplicationContext> supplier() {
        return () -> context().orElse(null);
    }

    @Override
    public void setApplicationContext(final ApplicationContext applicationContext) throws BeansException {
        // The context may be set only once; a second call fails even with the same instance. A
        // null argument passes and leaves the slot open.
        Preconditions.checkState(ApplicationContextHolder.applicationContext == null,
                "ApplicationContext '%s' is already set on this holder (cannot assign: '%s')",
                ApplicationContextHolder.applicationContext, applicationContext);
        ApplicationContextHolder.applicationContext = applicationContext;
    }
}
