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
import java.util.stream.Collectors;

public final class Gloop {

    private static final Map<String, List<String>> MODELS = new ConcurrentHashMap<>();

    private Gloop() {
    }

    /** Records the property names of a model declared with a reference. */
    public static void registerModel(GloopModel model) {
        MODELS.put(model.getReference(), model.getGloopProperties().stream().map(GloopObject::getName).collect(Collectors.toList()));
    }

    /** @return a new open model with the properties of the model of that reference */
    public static GloopModel resolveModel(String reference) throws GloopException {
        List<String> names = MODELS.get(reference);
        if (names == null) {
            throw new GloopException("No model with the reference [" + reference + "] is known");
        }
        GloopModel model = new GloopModel(GloopModel.getNameFromReference(reference), true);
        model.setReference(reference);
        names.forEach(name -> model.addChild(new GloopObject(name)));
        return model;
    }
}
