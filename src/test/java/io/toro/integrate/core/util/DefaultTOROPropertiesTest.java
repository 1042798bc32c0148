/*
 * Tests DefaultTOROProperties against a temporary folder. Writes made through the
 * DelegatingTOROProperties wrapper reach the file at once, so a fresh instance on the same path
 * reads back values, comments, comma lists and removals. With a second, override file, a key found
 * there wins over the main file, and other keys fall back to the main file.
 */
package io.toro.integrate.core.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DefaultTOROPropertiesTest {

    private final ESBLogger logger = new ESBLogger(DefaultTOROPropertiesTest.class);

    @TempDir
    Path dir;

    @Test
    void savedPropertiesAndCommentsAreReadBack() {
        // The conf/properties folders do not exist in the temporary folder, so the first write
        // must create them.
        Path file = dir.resolve("conf/properties/package.properties");
        TOROProperties properties = new DelegatingTOROProperties(new DefaultTOROProperties(file, logger));
        properties.put("greeting", "hello");
        // Stored with mixed spacing; it is read back as a, b and c, so the value is split on
        // commas and each part is trimmed.
        properties.put("hosts", "a, b,c");
        properties.setComment("greeting", "What to say");

        // No save call is made: a new instance reads the file, so each put and setComment above
        // must already be on disk.
        TOROProperties reread = new DefaultTOROProperties(file, logger);
        assertEquals("hello", reread.get("greeting"));
        assertEquals("What to say", reread.getComment("greeting"));
        assertArrayEquals(new String[] {"a", "b", "c"}, reread.getStringArray("hosts", null));
        // An absent key gives back the default array that was passed in.
        assertArrayEquals(new String[] {"x"}, reread.getStringArray("absent", new String[] {"x"}));

        // remove returns the old value and also writes the removal, as the next instance, reading
        // from disk, shows.
        assertEquals("hello", reread.remove("greeting"));
        assertNull(new DefaultTOROProperties(file, logger).get("greeting"));
    }

    @Test
    void overrideFileWinsOverMainFileForReads() throws IOException {
        Path main = dir.resolve("package.properties");
        Path override = dir.resolve("dev.package.properties");
        Files.write(main, "url=prod\nname=app\n".getBytes());
        Files.write(override, "url=dev\n".getBytes());

        TOROProperties properties = new DefaultTOROProperties(main, override, logger);
        assertEquals("dev", properties.get("url"));
        // "name" is only in the main file, so the read falls through to it; "port" is in neither
        // file and gets the default.
        assertEquals("app", properties.getOrDefault("name", "none"));
        assertEquals("none", properties.getOrDefault("port", "none"));
    }
}
