package io.toro.integrate.context;

import com.google.common.base.Preconditions;

import java.util.Optional;
import java.util.function.Supplier;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.web.context.WebApplicationContext;

/**
 * Web Application Context Holder.
 *
 * This Application Context Holder is different from the regular ApplicationContextHolder because it will
 *      check to ensure that the associated ApplicationContext is an instance of WebApplicationContext.
 *
 * @see ApplicationContextHolder
 * @see org.springframework.web.context.WebApplicationContext
 */
public final class WebApplicationContextHolder implements ApplicationContextAware {
    private static WebApplicationContext applicationContext;

    public static Optional<WebApplicationContext> context() {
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
        // Rejects only a second call with the very same instance. A different context passes this
        // check and replaces the held one.
        Preconditions.checkState(WebApplicationContextHolder.applicationContext != applicationContext,
                "WebApplicationContext '%s' is already set on this holder (cannot assign: '%s')",
                WebApplicationContextHolder.applicationContext, applicationContext);
        // Runs after the identity check, so a null or non-web context fails here and the held
        // value stays unchanged.
        Preconditions.checkState(applicationContext instanceof WebApplicationContext,
                "%s must be declared within a web context (got '%s')", getClass(), applicationContext);
        WebApplicationContextHolder.applicationContext = (WebApplicationContext) applicationContext;
    }
}
