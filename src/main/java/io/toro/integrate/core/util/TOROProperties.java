/*
 * Contract for file-backed properties seen as a map of Object keys and values, adding bulk
 * updates, a comment per key and comma-list reads. The implementations here save the file on put,
 * remove, update and setComment.
 */
package io.toro.integrate.core.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;

/**
 * Properties kept in a file, with a comment for each key. {@link #put} and {@link #remove} save the
 * file.
 */
public interface TOROProperties extends Map<Object, Object> {

    void update(Properties properties);

    void update(InputStream inputStream) throws IOException;

    String getComment(String key);

    void setComment(String key, String comment);

    /**
     * @return the comma separated values of the key, or the given default when the key is absent.
     */
    String[] getStringArray(String key, String[] defaultValue);
}
