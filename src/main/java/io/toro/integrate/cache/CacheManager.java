/*
 * Holds one package's caches by name, making each on its first request.
 */
package io.toro.integrate.cache;

import com.github.benmanes.caffeine.cache.Caffeine;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The caches of one package, by name; a cache is made, unbounded, when it is first asked for.
 */
public class CacheManager {

    private final Map<String, Cache<Object, Object>> caches = new ConcurrentHashMap<>();

    @SuppressWarnings("rawtypes")
    public Cache getCache(String name) {
        if (name == null) {
            throw new CacheManagerException("A cache needs a name");
        }
        // computeIfAbsent is atomic on the ConcurrentHashMap, so concurrent first requests for a
        // name all get the same cache. The builder sets no size or expiry limit.
        return caches.computeIfAbsent(name, any -> new Cache<>(Caffeine.newBuilder().build()));
    }
}
