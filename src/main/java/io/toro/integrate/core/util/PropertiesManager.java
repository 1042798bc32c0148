/*
 * Resolves server settings in order: a JVM system property first, then integrate.properties in the
 * home's conf folder, then the caller's default. The file's map is cached in static fields. On
 * each lookup, under the class lock, the map is rebuilt when the resolved path or the file's
 * modification time differs from the last load. When no home is set, file lookups find nothing.
 */
package io.toro.integrate.core.util;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.FileTime;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;

/**
 * The server's settings: a system property wins over the same key in
 * {@code <home>/conf/integrate.properties}. The file is read again when it changes.
 */
public final class PropertiesManager {

    public static final String PROPERTIES_FILE_NAME = "integrate.properties";

    private static final ESBLogger logger = new ESBLogger(PropertiesManager.class);

    /**
     * Replaced as a whole on reload and never changed in place here. It starts empty until the
     * first lookup loads the file.
     */
    private static Map<Object, Object> properties = Collections.emptyMap();
    private static Path loadedFile;
    private static FileTime loadedTime;

    private PropertiesManager() {
        throw new AssertionError("Intentionally unimplemented");
    }

    public static String getProperty(String key) {
        return getProperty(key, null);
    }

    public static String getProperty(String key, String defaultValue) {
        String value = System.getProperty(key);
        if (value == null) {
            value = (String) fileProperties().get(key);
        }
        return value == null ? defaultValue : value;
    }

    public static String[] getStringArray(String key, String[] defaultValue) {
        return DefaultTOROProperties.split(getProperty(key), defaultValue);
    }

    private static synchronized Map<Object, Object> fileProperties() {
        String home = ESBUtils.getHome();
        if (home == null) {
            return Collections.emptyMap();
        }
        Path file = Paths.get(home, "conf", PROPERTIES_FILE_NAME);
        try {
            // A missing file gives a null time. When the file later appears, the time moves off
            // null and the file is loaded. Deleting the file likewise reloads, giving an empty
            // map.
            FileTime modified = Files.exists(file) ? Files.getLastModifiedTime(file) : null;
            if (!file.equals(loadedFile) || !Objects.equals(modified, loadedTime)) {
                properties = new DefaultTOROProperties(file, logger);
                loadedFile = file;
                loadedTime = modified;
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return properties;
    }
}
