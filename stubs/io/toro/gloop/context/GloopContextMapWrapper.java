// Stand-in for the maker's data-model module (io.toro.gloop), which is not in this repository:
// a live map view of a model's properties, by alias.
package io.toro.gloop.context;

import io.toro.gloop.engine.GloopExecutionContext;
import io.toro.gloop.object.property.GloopModel;
import io.toro.gloop.object.property.GloopObject;

import java.util.AbstractMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class GloopContextMapWrapper extends AbstractMap<String, Object> {

    private final GloopModel model;

    public GloopContextMapWrapper(GloopExecutionContext context, GloopModel model) {
        this.model = model;
    }

    @Override
    public Set<Entry<String, Object>> entrySet() {
        Map<String, Object> entries = new LinkedHashMap<>();
        model.getGloopProperties().forEach(property -> entries.put(property.getAlias(), model.get(property.getAlias())));
        return entries.entrySet();
    }

    @Override
    public boolean containsKey(Object key) {
        return model.getGloopProperties().stream()
                .map(GloopObject::getAlias).anyMatch(alias -> alias.equals(key)) || model.get((String) key) != null;
    }

    @Override
    public Object get(Object key) {
        return model.get((String) key);
    }

    @Override
    public Object put(String key, Object value) {
        Object previous = model.get(key);
        model.put(key, value);
        return previous;
    }
}
