/*
 * Converts any Map for XStream into flat child elements and back. Unmarshal reads every child of
 * the current node into a LinkedHashMap of strings, so values come back as text whatever type they
 * had when written.
 */
package io.toro.integrate.core.xml.xstream;

import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Writes a map as one {@code <key>value</key>} element per entry, and reads such elements back
 * into a map in their order.
 */
public class MapEntryConverter implements Converter {

    @Override
    public boolean canConvert(Class type) {
        return Map.class.isAssignableFrom(type);
    }

    @Override
    public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) source).entrySet()) {
            // Keys become element names through String.valueOf, so a null key becomes an element
            // named "null".
            writer.startNode(String.valueOf(entry.getKey()));
            // A null value leaves the element empty.
            if (entry.getValue() != null) {
                writer.setValue(String.valueOf(entry.getValue()));
            }
            writer.endNode();
        }
    }

    @Override
    public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
        Map<String, String> map = new LinkedHashMap<>();
        while (reader.hasMoreChildren()) {
            reader.moveDown();
            // A repeated name keeps the later value at the first one's position: <a>1</a><a>2</a>
            // gives {a=2}.
            map.put(reader.getNodeName(), reader.getValue());
            reader.moveUp();
        }
        return map;
    }
}
