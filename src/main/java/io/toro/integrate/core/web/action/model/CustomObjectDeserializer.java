/*
 * A recursive Jackson deserializer that replaces the untyped one. JSON objects become
 * LinkedHashMaps from name to a list of values, and arrays become ArrayLists. Every other token
 * becomes its text, so numbers and booleans arrive as strings and JSON null arrives as null.
 */
package io.toro.integrate.core.web.action.model;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.deser.std.UntypedObjectDeserializer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads untyped JSON for endpoint properties: an object becomes a map of value lists (a repeated
 * key adds to its list), an array a list, and a scalar its text.
 */
public class CustomObjectDeserializer extends UntypedObjectDeserializer.Vanilla {

    @Override
    public Object deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
        JsonToken t = p.currentToken();
        // FIELD_NAME is accepted as well, because Jackson may call in with the parser already past
        // the opening brace.
        if (t == JsonToken.START_OBJECT || t == JsonToken.FIELD_NAME) {
            Map<String, List<Object>> map = new LinkedHashMap<>();
            // The loop stops on END_OBJECT and leaves the parser there, which is where Jackson
            // expects a finished value to end.
            for (t = t == JsonToken.START_OBJECT ? p.nextToken() : t; t == JsonToken.FIELD_NAME; t = p.nextToken()) {
                List<Object> values = map.computeIfAbsent(p.currentName(), key -> new ArrayList<>());
                p.nextToken();
                Object value = deserialize(p, ctxt);
                // A nested array is flattened into the key's list, so {"a": [1, 2], "a": 3} gives
                // a=["1", "2", "3"]; a nested object is added as one map.
                if (value instanceof List) {
                    values.addAll((List<?>) value);
                } else {
                    values.add(value);
                }
            }
            return map;
        }
        if (t == JsonToken.START_ARRAY) {
            List<Object> list = new ArrayList<>();
            // Each element is read by the same method, and the loop consumes the closing
            // END_ARRAY.
            while (p.nextToken() != JsonToken.END_ARRAY) {
                list.add(deserialize(p, ctxt));
            }
            return list;
        }
        // Scalars keep only their text: 42 becomes "42" and true becomes "true".
        return t == JsonToken.VALUE_NULL ? null : p.getText();
    }
}
