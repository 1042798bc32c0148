// Stand-in for the maker's data-model module (io.toro.gloop), which is not in this repository:
// makes the property that fits a value.
package io.toro.gloop.object;

import io.toro.gloop.object.property.GloopModel;
import io.toro.gloop.object.property.GloopObject;

import java.util.Collection;
import java.util.List;

public final class GloopObjectRegistry {

    private GloopObjectRegistry() {
    }

    /**
     * @return a model or property of the given name: a GloopObject value renamed, a list of
     *     properties as a model of them, anything else as a property holding it.
     */
    @SuppressWarnings("unchecked")
    public static GloopObject getRegisteredObject(String name, Object value) {
        if (value instanceof GloopObject) {
            ((GloopObject) value).setName(name);
            return (GloopObject) value;
        }
        if (value instanceof List && ((List<?>) value).stream().allMatch(GloopObject.class::isInstance)) {
            return new GloopModel(name, (Collection<GloopObject>) value, true);
        }
        return new GloopObject(name, value);
    }
}
