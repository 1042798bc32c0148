// Stand-in for the maker's data-model module (io.toro.gloop), which is not in this repository:
// a model of ordered child properties, or an array of element models. A model may also hold a
// Java object (a bean), which then gives its content. As a SolrInputDocument, its properties are
// the document's fields.
package io.toro.gloop.object.property;

import io.toro.gloop.object.cursor.GloopCursor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.solr.common.SolrInputDocument;

public class GloopModel extends GloopObject {

    private final List<GloopObject> children = new ArrayList<>();
    private boolean allowExtraProperties;
    private String reference;
    private String namespaceUri;

    public GloopModel() {
        this("model");
    }

    public GloopModel(String name) {
        this(name, false);
    }

    public GloopModel(String name, boolean allowExtraProperties) {
        super(name);
        this.allowExtraProperties = allowExtraProperties;
    }

    public GloopModel(String name, Collection<? extends GloopObject> children) {
        this(name, children, false);
    }

    public GloopModel(String name, Collection<? extends GloopObject> children, boolean allowExtraProperties) {
        this(name, allowExtraProperties);
        addProperties(children);
    }

    public List<GloopObject> getGloopProperties() {
        return children;
    }

    public void addProperties(Collection<? extends GloopObject> properties) {
        properties.forEach(this::addChild);
    }

    public void addChild(GloopObject child) {
        if (child != null) {
            children.add(child);
        }
    }

    private GloopObject child(String key) {
        return children.stream().filter(child -> child.isNamed(key)).findFirst().orElse(null);
    }

    /**
     * @return the child model, the value of a simple child, or null when there is neither; for a
     *     model that holds a bean, the bean's property.
     */
    public Object get(String key) {
        GloopObject child = child(key);
        if (child == null) {
            return value == null || array ? null : MAPPER.convertValue(value, Map.class).get(key);
        }
        return child instanceof GloopModel ? child : child.getValue();
    }

    /** Sets a child: a GloopObject value becomes the child, any other value the child's value. */
    public void put(String key, Object newValue) {
        GloopObject child = child(key);
        if (newValue instanceof GloopObject) {
            ((GloopObject) newValue).setName(key);
            if (child == null) {
                addChild((GloopObject) newValue);
            } else {
                children.set(children.indexOf(child), (GloopObject) newValue);
            }
        } else if (child == null) {
            addChild(new GloopObject(key, newValue));
        } else {
            child.setValue(newValue);
        }
    }

    public Object getProperty(String key) {
        return get(key);
    }

    public void setProperty(String key, Object newValue) {
        put(key, newValue);
    }

    /** @return an array's live list of elements (or its cursor), a held bean, else the children. */
    @Override
    public Object getValue() {
        return array || value != null ? value : children;
    }

    /** An array takes a cursor, or a list or array of elements; beans are wrapped as elements. */
    @Override
    public void setValue(Object newValue) {
        if (!array || newValue instanceof GloopCursor) {
            value = newValue;
            return;
        }
        List<GloopModel> elements = new ArrayList<>();
        if (newValue != null) {
            (newValue instanceof Object[] ? Arrays.asList((Object[]) newValue) : (Collection<?>) newValue)
                    .forEach(element -> elements.add(toElement(element)));
        }
        value = elements;
    }

    private GloopModel toElement(Object element) {
        if (element instanceof GloopModel) {
            return (GloopModel) element;
        }
        GloopModel model = new GloopModel(getAlias(), true);
        model.setValue(element);
        return model;
    }

    @SuppressWarnings("unchecked")
    public <T> T getValue(Class<T> type) {
        if (type.isInstance(value)) {
            return (T) value;
        }
        if (type == SolrInputDocument.class) {
            SolrInputDocument document = new SolrInputDocument();
            ((Map<String, Object>) toJava(false)).forEach(document::addField);
            return (T) document;
        }
        return MAPPER.convertValue(toJava(true), type);
    }

    /** Appends an element to an array, or to the cursor that the array holds. */
    @SuppressWarnings("unchecked")
    public Object leftShift(Object element) {
        if (value instanceof GloopCursor) {
            ((GloopCursor) value).append(element);
        } else {
            ((List<GloopModel>) value).add(toElement(element));
        }
        return this;
    }

    @Override
    public Object toJava(boolean includeNulls) {
        if (array || (value != null && children.isEmpty())) {
            return toJava(value, includeNulls);
        }
        Map<String, Object> map = new LinkedHashMap<>();
        for (GloopObject child : children) {
            Object childValue = child.toJava(includeNulls);
            if (childValue != null || includeNulls || child.isRequired()) {
                map.put(child.getAlias(), childValue);
            }
        }
        return map;
    }

    @Override
    public void setArray(boolean array) {
        super.setArray(array);
        this.value = array ? new ArrayList<GloopModel>() : null;
    }

    public void setAllowExtraProperties(boolean allowExtraProperties) {
        this.allowExtraProperties = allowExtraProperties;
    }

    public String getReference() {
        return reference;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    public String getNamespaceUri() {
        return namespaceUri;
    }

    public void setNamespaceUri(String namespaceUri) {
        this.namespaceUri = namespaceUri;
    }

    /** @return the last segment of a dotted model reference. */
    public static String getNameFromReference(String reference) {
        return reference.substring(reference.lastIndexOf('.') + 1);
    }
}
