package io.toro.integrate.common;

import java.util.List;

/**
 * Items handed on in lists, one list at a time, with their number in all.
 */
public interface Batch<T> extends Iterable<List<T>> {

    long size();
}
