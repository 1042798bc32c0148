/*
 * Builds Suppliers that look a bean up by name, by type or both, from an ApplicationContext
 * obtained through a context Supplier, which is ApplicationContextHolder.supplier() unless one is
 * given. The plain form asks the context on every get(), so it follows whichever context is
 * current and yields null while none is set. The memoized forms wrap that lookup in a lazy cache
 * that keeps the first non-null bean. An empty name means lookup by type only, and a null type
 * with a name means lookup by name only.
 */
package io.toro.integrate.context;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import org.springframework.context.ApplicationContext;

/**
 * <p>Supplier of beans from Application Context.</p>
 * <p>This Supplier returns beans that always belong to the current ApplicationContext,
 *     the instance will be always fetched from the current ApplicationContext.</p>
 *
 */
public class BeanSupplier<T> implements Supplier<T> {
    private final Class<T> clazz;
    private final String name;
    private final Supplier<ApplicationContext> contextSupplier;

    /**
     * The context supplier must be non-null, and at least one of a non-empty name or a non-null
     * type is required, so of("", null) fails with IllegalArgumentException.
     */
    private BeanSupplier(String name, Class<T> clazz, Supplier<ApplicationContext> contextSupplier) {
        this.clazz = clazz;
        this.name = name;
        this.contextSupplier = Preconditions.checkNotNull(contextSupplier,
                "null Supplier<ApplicationContext>");
        Preconditions.checkArgument(!Strings.isNullOrEmpty(name) || clazz != null,
                "Bean name or type has to be set");
    }

    public static <T> Supplier<T> of(Class<T> clazz) {
        return of("", clazz);
    }

    public static <T> Supplier<T> of(String name) {
        return of(name, null);
    }

    /**
     * With singleton true the bean is resolved once and then cached; otherwise it is fetched from
     * the current context on each call.
     */
    public static <T> Supplier<T> of(Class<T> clazz, boolean singleton) {
        return singleton ? memoized(clazz) : of(clazz);
    }

    public static <T> Supplier<T> of(String name, Class<T> type) {
        return of(name, type, ApplicationContextHolder.supplier());
    }

    public static <T> Supplier<T> of(String name, Class<T> type, Supplier<ApplicationContext> contextSupplier) {
        return new BeanSupplier<>(name, type, contextSupplier);
    }

    public static <T> Supplier<T> memoized(String name, Class<T> type) {
        return memoized(of(name, type));
    }

    public static <T> Supplier<T> memoized(String name, Class<T> type, Supplier<ApplicationContext> contextSupplier) {
        return memoized(of(name, type, contextSupplier));
    }

    /**
     * Double-checked caching: the lock-free read serves a cached value, and the synchronized
     * re-check on the same reference makes concurrent first callers run actualValue once while
     * nothing is cached. A null result is not stored, so a call made before a context exists
     * returns null and the next call tries again.
     */
    @VisibleForTesting
    static  <T> Supplier<T> memoized(final Supplier<T> actualValue) {
        AtomicReference<T> value = new AtomicReference<>();
        return () -> {
            T val = value.get();
            if (val == null) {
                synchronized (value) {
                    val = value.get();
                    if (val == null) {
                        val = actualValue.get();
                        // If actual value was obtained, save it
                        if (val != null) {
                            value.set(val);
                        }
                    }
                }
            }
            return val;
        };
    }

    public static <T> Supplier<T> memoized(Class<T> clazz) {
        return memoized("", clazz);
    }

    public static <T> Supplier<T> memoized(Class<T> clazz, Supplier<ApplicationContext> contextSupplier) {
        return memoized("", clazz, contextSupplier);
    }

    public static <T> Supplier<T> memoized(String name) {
        return memoized(name, null);
    }

    @SuppressWarnings("unchecked")
    @Override
    public T get() {
        ApplicationContext context = contextSupplier.get();
        if (context != null) {
            // An empty or null name selects lookup by type; otherwise the name is used, with clazz
            // null when the supplier was built from a name alone.
            if (Strings.isNullOrEmpty(name)) {
                return context.getBean(clazz);
            } else {
                return context.getBean(name, clazz);
            }
        }
        return null;
    }
}
