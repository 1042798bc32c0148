/*
 * Unchecked error that CacheManager raises when a cache is asked for with a null name.
 */
package io.toro.integrate.cache;

import io.toro.integrate.core.exception.ToroRuntimeException;

/**
 * A cache that cannot be had.
 */
public class CacheManagerException extends ToroRuntimeException {

    public CacheManagerException(String message) {
        super(message);
    }
}
