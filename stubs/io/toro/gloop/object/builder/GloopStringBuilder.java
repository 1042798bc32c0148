// Stand-in for the maker's data-model module (io.toro.gloop), which is not in this repository:
// builds a string property.
package io.toro.gloop.object.builder;

import io.toro.gloop.object.property.GloopObject;

public final class GloopStringBuilder {

    private final GloopObject property;

    private GloopStringBuilder(String name) {
        property = new GloopObject(name);
    }

    public static GloopStringBuilder New(String name) {
        return new GloopStringBuilder(name);
    }

    public GloopStringBuilder allowNull(boolean allowNull) {
        property.setAllowNull(allowNull);
        return this;
    }

    public GloopStringBuilder value(Object value) {
        property.setValue(value == null ? null : String.valueOf(value));
        return this;
    }

    public GloopObject build() {
        return property;
    }
}
