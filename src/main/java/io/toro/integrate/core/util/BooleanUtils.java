/*
 * Extends the Commons Lang BooleanUtils with a conversion from any object to a boolean.
 */
package io.toro.integrate.core.util;

public final class BooleanUtils extends org.apache.commons.lang3.BooleanUtils {

    private BooleanUtils() {
        throw new AssertionError("Intentionally unimplemented");
    }

    public static boolean toBoolean(final Object bool) {
        // Strings match "true" ignoring case. Null and any other type, such as Integer 1, yield
        // false.
        if (bool instanceof String) {
            return Boolean.parseBoolean((String) bool);
        } else if (bool instanceof Boolean) {
            return (Boolean) bool;
        }

        return false;
    }

}
