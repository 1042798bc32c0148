/*
 * Hands out one cache manager per package name, made on first request and kept in a concurrent
 * map.
 */
package io.toro.integrate.cache;

import io.toro.integrate.core.esbpackage.model.ESBPackage;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One cache manager a package, so that packages never see each other's caches.
 */
public class CacheManagerProvider {

    private final Map<String, CacheManager> managers = new ConcurrentHashMap<>();

    public CacheManager getCacheManager(ESBPackage esbPackage) {
        // Keyed by name, so two package objects with the same name share caches. This class never
        // removes an entry, so a package's caches outlive a restart of that package.
        return managers.computeIfAbsent(esbPackage.getName(), name -> new CacheManager());
    }
}
