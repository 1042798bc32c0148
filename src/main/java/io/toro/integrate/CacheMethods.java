/*
 * Gives Gloop scripts per-package cache access. Each call takes the package from the script
 * context, asks the provider for that package's cache manager, then reads or writes the named
 * cache. The provider sits in a static field set by the package-private constructor, so an
 * instance must be built before any method runs. Three of the reads treat a CacheManagerException
 * as a miss and fall back to an empty map, the loader closure or the default value. The plain
 * single-key read, the puts and the invalidations do not catch it.
 */
package io.toro.integrate;

import groovy.lang.Closure;

import io.toro.gloop.annotation.GloopComment;
import io.toro.gloop.annotation.GloopParameter;
import io.toro.integrate.cache.Cache;
import io.toro.integrate.cache.CacheManager;
import io.toro.integrate.cache.CacheManagerException;
import io.toro.integrate.cache.CacheManagerProvider;
import io.toro.integrate.core.esbpackage.model.ESBPackage;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

public final class CacheMethods {
    /**
     * Static and reassigned by every construction, so the last instance built decides the provider
     * for all calls. Until then it is null, and cacheManager fails with a NullPointerException.
     */
    private static CacheManagerProvider PROVIDER;

    CacheMethods(CacheManagerProvider provider) {
        PROVIDER = provider;
    }

    /**
     * The IllegalStateException thrown here when no package is in context is not caught by any of
     * the fallback catches below, which only handle CacheManagerException.
     */
    private static CacheManager cacheManager() {
        final ESBPackage currentPackage = GroovyMethods.getPackage();
        if (currentPackage == null) {
            throw new IllegalStateException("Package not set in context");
        }
        return PROVIDER.getCacheManager(currentPackage);
    }

    @GloopParameter(name = "value", value = "The cached value, or null")
    @GloopComment("Returns the value in the cache for the given key or null if no value was cached for that key.")
    public static <T> T cacheGet(
            @GloopParameter(value = "Cache name in the current package", allowNull = false) String cacheName,
            @GloopParameter(value = "The cache entry's associated key", allowNull = false) Object key
    ) {
        // An unchecked cast: a cached value of the wrong type surfaces as a ClassCastException
        // where the caller uses the result.
        return (T) cacheManager().getCache(cacheName).getIfPresent(key);
    }

    @GloopParameter(name = "values", value = "The cached values, or an empty map")
    @GloopComment("Returns the values in the cache for the given keys as a map or an empty map if no values were cached for those keys.")
    public static <K, V> Map<K, V> cacheGet(
            @GloopParameter(value = "Cache name in the current package", allowNull = false) String cacheName,
            @GloopParameter(value = "The keys for the entries that need to be fetched", allowNull = false) Collection<?> keys
    ) {
        try {
            return cacheManager().getCache(cacheName).getAllPresent(keys);
        }
        catch (CacheManagerException ex) {
            // Failure to reach the cache yields the same empty map as a cache holding none of the
            // keys.
            return Collections.emptyMap();
        }
    }

    @GloopParameter(name = "value", value = "The cached value, or the value returned by the closure")
    @GloopComment("Returns the value in the cache for the given key or the value returned by the closure if no value was cached for that key.")
    public static <T> T cacheGet(
            @GloopParameter(value = "Cache name in the current package", allowNull = false) String cacheName,
            @GloopParameter(value = "The cache entry's associated key", allowNull = false) Object key,
            @GloopParameter(value = "The closure that loads the value for key if it doesn't exist", allowNull = false) Closure loader
    ) {
        try {
            Cache<Object, Object> cache = cacheManager().getCache(cacheName);
            // The closure is passed as a method reference, so the cache decides whether it runs.
            return (T) cache.get(key, loader::call);
        }
        catch (CacheManagerException ex) {
            // The closure is called directly with the key, and its result is returned without
            // being cached.
            return (T) loader.call(key);
        }
    }

    @GloopParameter(name = "value", value = "The cached value, or the defaultValue")
    @GloopComment("Returns the value in the cache for the given key or the default value if no value was cached for that key.")
    public static <T> T cacheGet(
            @GloopParameter(value = "Cache name in the current package", allowNull = false) String cacheName,
            @GloopParameter(value = "The cache entry's associated key", allowNull = false) Object key,
            @GloopParameter("The defaultValue if no value is cached") T defaultValue
    ) {
        try {
            Cache<Object, Object> cache = cacheManager().getCache(cacheName);
            T value = (T) cache.getIfPresent(key);
            // A cached null cannot be told apart from a miss: with no entry for "k" and a default
            // of 0, the call returns 0.
            if (value != null) {
                return value;
            }
            return defaultValue;
        }
        catch (CacheManagerException ex) {
            return defaultValue;
        }
    }

    @GloopComment("Puts the value in the cache for with given key.")
    public static void cachePut(
            @GloopParameter(value = "Cache name in the current package", allowNull = false ) String cacheName,
            @GloopParameter(value = "The cache key", allowNull = false) Object key,
            @GloopParameter(value = "The cache value", allowNull = false) Object value
    ) {
        cacheManager().getCache(cacheName).put(key, value);
    }

    @GloopComment("Puts the entries in the cache.")
    public static void cachePutAll(
            @GloopParameter(value = "Cache name in the current package", allowNull = false ) String cacheName,
            @GloopParameter(value = "The cache entries", allowNull = false) Map<?, ?> entries
    ) {
        cacheManager().getCache(cacheName).putAll(entries);
    }


    @GloopComment("Invalidates the given key in the cache.")
    public static void cacheInvalidate(
            @GloopParameter(value = "Cache name in the current package", allowNull = false) String cacheName,
            @GloopParameter(value = "The key to invalidate", allowNull = false) Object key
    ) {
        cacheManager().getCache(cacheName).invalidate(key);
    }

    @GloopComment("Invalidates the given keys in the cache.")
    public static void cacheInvalidateAll(
            @GloopParameter(value = "Cache name in the current package", allowNull = false) String cacheName,
            @GloopParameter(value = "The keys to invalidate", allowNull = false) Collection<?> keys
    ) {
        cacheManager().getCache(cacheName).invalidateAll(keys);
    }
}
