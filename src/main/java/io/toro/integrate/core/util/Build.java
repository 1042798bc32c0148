package io.toro.integrate.core.util;

import java.io.IOException;
import java.io.InputStream;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Properties;

public final class Build {
    private static final String VERSION;
    private static final LocalDateTime TIMESTAMP;
    private static final String NUMBER;

    static {
        String version = null;
        // The epoch default lets the parse below work when no properties file or timestamp is
        // present.
        String timestamp = "1970-01-01T00:00:00Z";
        String buildNumber = null;

        final Properties properties = new Properties();
        // The leading slash resolves the file from the classpath root.
        try (final InputStream is = Build.class.getResourceAsStream("/build-io.toro.integrate.properties")) {
            if (is != null) {
                properties.load(is);

                version = properties.getProperty("version");
                timestamp = properties.getProperty("timestamp", timestamp);
                buildNumber = properties.getProperty("buildNumber");
            }
        } catch (final IOException e) {
            // ignore
        }

        // Version sources in order: properties file, manifest Implementation-Version, manifest
        // Specification-Version, and finally "???".
        if (version == null) {
            final Package thePackage = Build.class.getPackage();
            if (thePackage != null) {
                version = thePackage.getImplementationVersion();
                if (version == null) {
                    version = thePackage.getSpecificationVersion();
                }
            }
        }

        if (version == null) {
            version = "???";
        }

        if (buildNumber == null) {
            buildNumber = "0";
        }

        VERSION = version;
        // The trailing Z is matched as a literal and dropped, so the result carries no time zone.
        TIMESTAMP = LocalDateTime.parse(timestamp, DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'"));
        NUMBER = buildNumber;
    }

    private Build() {
        // Throwing here blocks creating an instance, even through reflection.
        throw new AssertionError("Not implemented");
    }

    /**
     * Get build server description as String.
     *
     * @return Server description
     */
    public static String getServerDescription() {
        // Produces "TORO Integrate/<version> (build <timestamp>)", with the timestamp in
        // LocalDateTime's ISO form.
        return getName() + "/" + VERSION + " (build " + getTimestamp() + ")";
    }

    /**
     * Get human-readable product name.
     *
     * @return Human-readable product name
     */
    public static String getName() {
        return "TORO Integrate";
    }

    /**
     * Get product version identifier.
     *
     * @return Version string
     */
    public static String getVersion() {
        return VERSION;
    }

    /**
     * Get timestamp at which build was produced.
     *
     * @return Build timestamp
     */
    public static LocalDateTime getTimestamp() {
        return TIMESTAMP;
    }

    /**
     * Get build number.
     *
     * @return Build number
     */
    public static String getNumber() {
        return NUMBER;
    }
}
