// Stand-in for the maker's data-model module (io.toro.gloop), which is not in this repository:
// a named property of a data model. The alias is the external name (JSON key); the name is the
// alias made a Java identifier, and look-ups accept either.
package io.toro.gloop.object.property;

import io.toro.gloop.Gloop;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.ser.std.ToStringSerializer;
import com.fasterxml.jackson.module.jaxb.JaxbAnnotationModule;

import io.toro.gloop.object.Marshallable;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GloopObject implements Marshallable {

    public static final ObjectMapper MAPPER = new ObjectMapper()
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
            .disable(SerializationFeature.FAIL_ON_EMPTY_BEANS)
            .disable(JsonGenerator.Feature.AUTO_CLOSE_TARGET)
            .registerModule(new JaxbAnnotationModule().setPriority(JaxbAnnotationModule.Priority.SECONDARY))
            .registerModule(new SimpleModule().addSerializer(CharSequence.class, ToStringSerializer.instance));

    private String name;
    private String alias;
    private boolean allowNull = true;
    private boolean required;
    private String type;
    protected boolean array;
    protected Object value;

    public GloopObject(String alias) {
        setName(alias);
    }

    public GloopObject(String alias, Object value) {
        this(alias);
        setValue(value);
    }

    public String getName() {
        return name;
    }

    public String getAlias() {
        return alias;
    }

    /** Sets the alias, and the name made from it. */
    public void setName(String alias) {
        this.alias = alias;
        StringBuilder identifier = new StringBuilder();
        for (char c : alias.toCharArray()) {
            identifier.append(Character.isJavaIdentifierPart(c) ? c : '_');
        }
        this.name = identifier.toString();
    }

    boolean isNamed(String key) {
        return key.equals(name) || key.equals(alias);
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public void setAllowNull(boolean allowNull) {
        this.allowNull = allowNull;
    }

    /** @return the type that a model-doc text declares (empty: a string), or null */
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean isArray() {
        return array;
    }

    public void setArray(boolean array) {
        this.array = array;
    }

    public boolean isRequired() {
        return required;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    /** The value as plain Java: models as maps, arrays as lists, text as strings. */
    public Object toJava(boolean includeNulls) {
        return toJava(value, includeNulls);
    }

    static Object toJava(Object value, boolean includeNulls) {
        if (value instanceof GloopObject) {
            return ((GloopObject) value).toJava(includeNulls);
        }
        if (value instanceof CharSequence) {
            return value.toString();
        }
        if (value instanceof Object[]) {
            value = Arrays.asList((Object[]) value);
        }
        if (value instanceof Collection) {
            List<Object> list = new ArrayList<>();
            ((Collection<?>) value).forEach(element -> list.add(toJava(element, includeNulls)));
            return list;
        }
        if (value instanceof Map) {
            Map<Object, Object> map = new LinkedHashMap<>();
            ((Map<?, ?>) value).forEach((key, element) -> map.put(key, toJava(element, includeNulls)));
            return map;
        }
        return value;
    }

    public String asJson(boolean includeNulls, boolean includeRoot) {
        StringWriter writer = new StringWriter();
        asJson(writer, false, includeNulls, includeRoot);
        return writer.toString();
    }

    public void asJson(Writer writer, boolean pretty, boolean includeNulls, boolean includeRoot) {
        Object tree = toJava(includeNulls);
        ObjectWriter json = pretty ? MAPPER.writerWithDefaultPrettyPrinter() : MAPPER.writer();
        try {
            json.writeValue(writer, includeRoot ? Collections.singletonMap(alias, tree) : tree);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public String marshall() {
        return asJson(false, false);
    }

    public static GloopObject fromJson(String json) {
        return fromJson(new StringReader(json));
    }

    public static GloopObject fromJson(InputStream json) {
        return fromJson(new InputStreamReader(json, StandardCharsets.UTF_8));
    }

    public static GloopObject fromJson(Reader json) {
        try {
            return fromJson("root", MAPPER.readTree(json));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * An object becomes an open model, an array of objects an array model, and anything else a
     * property holding its plain Java value.
     */
    public static GloopObject fromJson(String alias, JsonNode node) {
        if (node.isObject()) {
            GloopModel model = new GloopModel(alias, true);
            node.fields().forEachRemaining(field -> model.addChild(fromJson(field.getKey(), field.getValue())));
            return model;
        }
        boolean objects = node.isArray();
        for (JsonNode element : node) {
            objects &= element.isObject();
        }
        if (objects) {
            GloopModel array = new GloopModel(alias, true);
            array.setArray(true);
            node.forEach(element -> array.leftShift(fromJson(alias, element)));
            return array;
        }
        return new GloopObject(alias, MAPPER.convertValue(node, Object.class));
    }

    /**
     * Parses a model description: one property a line, {@code name[#reference][[]][*][:field...]},
     * where a line ending in <code>{</code> opens a model that <code>}</code> closes. A model's
     * later field {@code false} makes it not nullable.
     */
    public static GloopObject fromGloopDoc(String doc) {
        Deque<GloopModel> open = new ArrayDeque<>();
        GloopObject top = null;
        for (String line : doc.replace("{", "{\n").replace("}", "\n}\n").split("\n")) {
            line = line.trim();
            if (line.equals("}")) {
                GloopModel closed = open.pop();
                if (closed.getReference() != null && !closed.getGloopProperties().isEmpty()) {
                    Gloop.registerModel(closed);
                }
            } else if (!line.isEmpty()) {
                boolean isModel = line.endsWith("{");
                List<String> fields = Arrays.asList((isModel ? line.substring(0, line.length() - 1) : line).split(":", -1));
                String head = fields.get(0).trim();
                String reference = head.contains("#") ? head.substring(head.indexOf('#') + 1).replaceAll("[\\[\\]*]", "") : null;
                String alias = head.replaceAll("[#\\[*].*", "").trim();
                GloopObject property;
                if (isModel) {
                    GloopModel model = new GloopModel(alias, head.endsWith("*"));
                    model.setReference(reference);
                    model.setArray(head.contains("[]"));
                    model.setAllowNull(!fields.subList(1, fields.size()).contains("false"));
                    property = model;
                } else {
                    property = new GloopObject(alias);
                    property.setType(fields.size() > 1 ? fields.get(1).trim() : "");
                    property.setArray(head.contains("[]"));
                }
                if (open.isEmpty()) {
                    top = top == null ? property : top;
                } else {
                    open.peek().addChild(property);
                }
                if (isModel) {
                    open.push((GloopModel) property);
                }
            }
        }
        return top;
    }
}
