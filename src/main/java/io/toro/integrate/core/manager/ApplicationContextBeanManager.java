/*
 * Reads beans from the root application context, which is looked up again on every call. A manager
 * made before the context starts will work once it has started. Any call before that throws
 * IllegalStateException.
 */
package io.toro.integrate.core.manager;

import io.toro.integrate.context.ApplicationContextHolder;

import org.springframework.context.ApplicationContext;

/**
 * Hands out the beans of the server's root application context.
 */
public class ApplicationContextBeanManager implements ToroBeanManager {

    private static ApplicationContext context() {
        return ApplicationContextHolder.context()
                .orElseThrow(() -> new IllegalStateException("The application context is not started"));
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getBean(String name) {
        // The cast is unchecked, so a bean of the wrong type fails with ClassCastException only
        // where the caller assigns the result.
        return (T) context().getBean(name);
    }

    @Override
    public <T> T getBean(Class<T> requiredType) {
        return context().getBean(requiredType);
    }

    @Override
    public <T> T getBean(String name, Class<T> requiredType) {
        return context().getBean(name, requiredType);
    }
}
