// Stand-in for the maker's data-model module (io.toro.gloop), which is not in this repository:
// builds an open model, or an array model of the given elements.
package io.toro.gloop.object.builder;

import io.toro.gloop.object.property.GloopModel;

public final class GloopModelBuilder {

    private final GloopModel model;

    private GloopModelBuilder(String name) {
        model = new GloopModel(name, true);
    }

    public static GloopModelBuilder New(String name) {
        return new GloopModelBuilder(name);
    }

    public GloopModelBuilder reference(String reference) {
        model.setReference(reference);
        return this;
    }

    public GloopModelBuilder array(boolean array) {
        model.setArray(array);
        return this;
    }

    public GloopModelBuilder allowNull(boolean allowNull) {
        model.setAllowNull(allowNull);
        return this;
    }

    public GloopModelBuilder value(Object value) {
        model.setValue(value);
        return this;
    }

    public GloopModel build() {
        return model;
    }
}
