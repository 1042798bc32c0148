// Stand-in for the maker's data-model module (io.toro.gloop), which is not in this repository.
package io.toro.gloop.object;

import io.toro.gloop.object.property.GloopObject;

public final class GloopObjectUtils {

    private GloopObjectUtils() {
    }

    /** @return compact JSON, without the root and without null properties. */
    public static String toJson(GloopObject object) {
        return object.asJson(false, false);
    }
}
