// Stand-in for the maker's data-model module (io.toro.gloop), which is not in this repository:
// the models known by reference. A model-doc text that declares a reference with properties
// (`order#shop.Order{ id name }`) records that model; resolveModel hands out fresh copies of it.
package io.toro.gloop;

import io.toro.gloop.exception.GloopException;
import io.toro.gloop.object.property.GloopModel;
import io.toro.gloop.object.property.GloopObject;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Gloop {

    private static final Map<String, List<GloopObject>> MODELS = new ConcurrentHashMap<>();

    private Gloop() {
    }

    /** Records the properties (names, types, arrays) of a model declared with a reference. */
    public static void registerModel(GloopModel model) {
        MODELS.put(model.getReference(), List.copyOf(model.getGloopProperties()));
    }

    /** @return a new open model with the properties of the model of that reference */
    public static GloopModel resolveModel(String reference) throws GloopException {
        List<GloopObject> properties = MODELS.get(reference);
        if (properties == null) {
            throw new GloopException("No model with the reference [" + reference + "] is known");
        }
        GloopModel model = new GloopModel(GloopModel.getNameFromReference(reference), true);
        model.setReference(reference);
        for (GloopObject property : properties) {
            GloopObject copy = new GloopObject(property.getAlias());
            copy.setType(property.getType());
            copy.setArray(property.isArray());
            model.addChild(copy);
        }
        return model;
    }
}
