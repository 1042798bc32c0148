/*
 * Backs the properties map with Apache Commons Configuration so that a file's comments and layout
 * survive writes. The main file and an optional override file are each read once, when the object
 * is built. Reads look at the override first. Put, remove, update and setComment change only the
 * main configuration and rewrite the whole main file at once. entrySet returns a fresh snapshot
 * that merges both files, with override values replacing main ones. The package-level split helper
 * is shared with PropertiesManager for comma lists.
 */
package io.toro.integrate.core.util;

import io.toro.integrate.StringMethods;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.AbstractMap;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.configuration2.PropertiesConfiguration;
import org.apache.commons.configuration2.ex.ConfigurationException;

/**
 * Properties of a file, which keeps its comments and layout when saved. An override file, when
 * given, lies over the main file for reads; changes go to the main file.
 */
public class DefaultTOROProperties extends AbstractMap<Object, Object> implements TOROProperties {

    private final Path main;
    private final PropertiesConfiguration properties;
    private final PropertiesConfiguration overrides;
    private final ESBLogger logger;

    public DefaultTOROProperties(Path main, ESBLogger logger) {
        this(main, null, logger);
    }

    public DefaultTOROProperties(Path main, Path override, ESBLogger logger) {
        this.main = main;
        this.logger = logger;
        this.properties = load(main);
        // With no override path an empty configuration is used, so get and entrySet can read
        // overrides without null checks.
        this.overrides = override == null ? new PropertiesConfiguration() : load(override);
    }

    private static PropertiesConfiguration load(Path file) {
        PropertiesConfiguration configuration = new PropertiesConfiguration();
        // A missing file gives an empty configuration rather than an error; the first save then
        // creates the file.
        if (Files.exists(file)) {
            try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                configuration.read(reader);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            } catch (ConfigurationException e) {
                throw new IllegalStateException("Unable to read properties file [" + file + "]", e);
            }
        }
        return configuration;
    }

    private void save() {
        try {
            // Parent folders are created so the first save of a new file works; the whole
            // configuration, comments and layout included, is then written over the file.
            Files.createDirectories(main.getParent());
            try (Writer writer = Files.newBufferedWriter(main, StandardCharsets.UTF_8)) {
                properties.write(writer);
            }
            logger.debugIfEnabled("Saved properties file [" + main + "]");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (ConfigurationException e) {
            throw new IllegalStateException("Unable to save properties file [" + main + "]", e);
        }
    }

    /**
     * Only a null value falls back to the default. Any other value is cut at commas and each part
     * is stripped, so "a, b" gives a and b.
     */
    static String[] split(String value, String[] defaultValue) {
        return value == null ? defaultValue : StringMethods.stripAll(StringMethods.split(value, ','));
    }

    @Override
    public Set<Entry<Object, Object>> entrySet() {
        Map<Object, Object> entries = new LinkedHashMap<>();
        // Main keys go in first and override keys after. An overridden key therefore keeps its
        // place from the main file but takes the override value, and keys found only in the
        // override come last.
        properties.getKeys().forEachRemaining(key -> entries.put(key, properties.getString(key)));
        overrides.getKeys().forEachRemaining(key -> entries.put(key, overrides.getString(key)));
        return Collections.unmodifiableSet(entries.entrySet());
    }

    @Override
    public boolean containsKey(Object key) {
        // A key counts as present only when either file gives it a non-null value.
        return get(key) != null;
    }

    @Override
    public Object get(Object key) {
        String name = String.valueOf(key);
        // An override key wins even when the main file has the same key: a port set in both files
        // reads the override value.
        return overrides.containsKey(name) ? overrides.getString(name) : properties.getString(name);
    }

    @Override
    public Object put(Object key, Object value) {
        Object previous = get(key);
        // Only the main file is written, so a key that is also in the override still reads the
        // override value after put; the returned previous value may likewise come from the
        // override.
        properties.setProperty(String.valueOf(key), value);
        save();
        return previous;
    }

    @Override
    public Object remove(Object key) {
        Object previous = get(key);
        // A key that is set in the override stays visible after remove, because only the main
        // configuration is cleared.
        properties.clearProperty(String.valueOf(key));
        save();
        return previous;
    }

    @Override
    public void update(Properties update) {
        // Every key is set before a single save, so a batch of updates writes the file once rather
        // than once per key.
        update.forEach((key, value) -> properties.setProperty(String.valueOf(key), value));
        save();
    }

    @Override
    public void update(InputStream inputStream) throws IOException {
        Properties update = new Properties();
        update.load(inputStream);
        update(update);
    }

    @Override
    public String getComment(String key) {
        return properties.getLayout().getCanonicalComment(key, false);
    }

    @Override
    public void setComment(String key, String comment) {
        properties.getLayout().setComment(key, comment);
        save();
    }

    @Override
    public String[] getStringArray(String key, String[] defaultValue) {
        return split((String) get(key), defaultValue);
    }
}
