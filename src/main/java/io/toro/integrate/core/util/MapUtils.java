/*
 * Builds ordered, mutable string maps from alternating key and value arguments.
 */
package io.toro.integrate.core.util;

import java.util.LinkedHashMap;
import java.util.Map;

public final class MapUtils {

    private MapUtils() {
        throw new AssertionError("Intentionally unimplemented");
    }

    /**
     * @param keysAndValues a key followed by its value, for each entry.
     * @return a mutable map of the given entries.
     */
    public static Map<String, String> mapWithKeysAndValue(String... keysAndValues) {
        Map<String, String> map = new LinkedHashMap<>();
        // Arguments are read two at a time and an odd trailing key is dropped, so (a, 1, b) gives
        // {a=1}. A repeated key keeps its first position but takes the last value.
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            map.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }
}
