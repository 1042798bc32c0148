/*
 * Writes the server properties file into conf under the home folder and sets a system property for
 * one of its keys. It then checks four lookups: file values, a system value winning over the file,
 * a default for an absent key, and trimmed comma lists. Finally it removes both so that other
 * tests are not affected.
 */
package io.toro.integrate.core.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

class PropertiesManagerTest {

    @Test
    void systemPropertiesWinOverTheServerPropertiesFile() throws Exception {
        // The home may have no conf folder yet, hence createDirectories before the write.
        Path file = Paths.get(ESBUtils.getHome(), "conf", PropertiesManager.PROPERTIES_FILE_NAME);
        Files.createDirectories(file.getParent());
        Files.write(file, "pm.test.file=from file\npm.test.both=from file\npm.test.hosts=a, b\n".getBytes());
        System.setProperty("pm.test.both", "from system");
        try {
            assertEquals("from file", PropertiesManager.getProperty("pm.test.file"));
            assertEquals("from system", PropertiesManager.getProperty("pm.test.both"));
            assertEquals("default", PropertiesManager.getProperty("pm.test.absent", "default"));
            // "a, b" becomes two trimmed entries; null is only the default for a missing key.
            assertArrayEquals(new String[] {"a", "b"}, PropertiesManager.getStringArray("pm.test.hosts", null));
        } finally {
            System.clearProperty("pm.test.both");
            Files.delete(file);
        }
    }
}
