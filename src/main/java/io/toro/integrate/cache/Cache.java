/*
 * Wraps a Caffeine cache so that callers can look up and invalidate with keys of any type. Each
 * (K) cast is unchecked and erased, so a key of another type throws no ClassCastException; it
 * simply finds no entry.
 */
package io.toro.integrate.cache;

import java.util.Map;
import java.util.function.Function;

/**
 * A named cache of a package, on Caffeine; keys are looked up as any object, as in Caffeine 2.
 */
@SuppressWarnings("unchecked")
public final class Cache<K, V> {

    private final com.github.benmanes.caffeine.cache.Cache<K, V> cache;

    Cache(com.github.benmanes.caffeine.cache.Cache<K, V> cache) {
        this.cache = cache;
    }

    public V getIfPresent(Object key) {
        return cache.getIfPresent((K) key);
    }

    public Map<K, V> getAllPresent(Iterable<?> keys) {
        return cache.getAllPresent((Iterable<? extends K>) keys);
    }

    /** @return the cached value, or the one that the loader makes of the key, which is then cached */
    public V get(K key, Function<? super K, ? extends V> loader) {
        // Caffeine runs the loader at most once per missing key even with concurrent callers. If
        // the loader returns null, nothing is cached and null is returned.
        return cache.get(key, loader);
    }

    public void put(K key, V value) {
        cache.put(key, value);
    }

    public void putAll(Map<? extends K, ? extends V> entries) {
        cache.putAll(entries);
    }

    public void invalidate(Object key) {
        cache.invalidate((K) key);
    }

    public void invalidateAll(Iterable<?> keys) {
        cache.invalidateAll((Iterable<? extends K>) keys);
    }
}
