package io.toro.integrate.core.util;

import groovy.sql.Sql;

import java.io.Closeable;
import java.util.Iterator;
import java.util.Map;

/**
 * Helper methods for IO
 */
public final class IOUtils extends org.apache.commons.io.IOUtils {

  private IOUtils() {
    throw new AssertionError("Do not construct");
  }

  /**
   * Helper method to close object that may implement Closeable or AutoCloseable
   *
   * @param map AutoCloseable and Sql values are closed and removed from the map
   */
  public static void cleanUpCloseable(Map<?, Object> map) {
    // Entries are removed through the iterator so the key set can change during the loop without
    // ConcurrentModificationException.
    for (Iterator<?> iterator = map.keySet().iterator(); iterator.hasNext(); ) {
      Object key = iterator.next();
      Object o = map.get(key);
      if (o instanceof AutoCloseable) {
        try {
          ((AutoCloseable) o).close();
        } catch (Exception ignored) {
        }
        // The entry is removed even when close threw. The failure is dropped.
        iterator.remove();
        continue;
      }
      if (o instanceof Sql) {
        ((Sql) o).close();
        iterator.remove();
        continue;
      }
      if (o instanceof Closeable) {
        Closeable closeable = (Closeable) o;
        closeQuietly(closeable);
      }
    }
  }


}
