/*
 * Tests StreamMethods directly, without a server. Closures are compiled from Groovy source by
 * GroovyShell and models are parsed from JSON. Most methods take a stream or a collection, and the
 * test passes null for whichever one it does not use.
 */
package io.toro.integrate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import groovy.lang.Closure;
import groovy.lang.GroovyShell;

import io.toro.gloop.object.property.GloopModel;
import io.toro.gloop.object.property.GloopObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

class StreamMethodsTest {

    @SuppressWarnings("unchecked")
    private static <T> Closure<T> closure(String code) {
        // The "return" makes the braces parse as a closure literal, which becomes the script's
        // value.
        return (Closure<T>) new GroovyShell().evaluate("return " + code);
    }

    private static GloopModel item(String type, int size) {
        // The JSON is built by concatenation, so type must need no escaping.
        return (GloopModel) GloopObject.fromJson("{\"type\":\"" + type + "\",\"size\":" + size + "}");
    }

    @Test
    void streamOperationsWorkOnStreamsAndCollections() {
        List<Integer> numbers = Arrays.asList(5, 3, 3, 1, 4);
        // Traced: [5, 3, 3, 1, 4] filtered by > 1 gives [5, 3, 3, 4], which sorts to [3, 3, 4, 5].
        Stream<?> filtered = StreamMethods.filter(null, numbers, closure("{ it > 1 }"));
        assertEquals(Arrays.asList(3, 3, 4, 5), StreamMethods.toList(StreamMethods.sorted(filtered, null)));
        // b <=> a sorts in descending order to [5, 4, 3, 3, 1]. distinct gives [5, 4, 3, 1], and
        // limit 3 gives [5, 4, 3].
        assertEquals(Arrays.asList(5, 4, 3),
                StreamMethods.toList(StreamMethods.limit(StreamMethods.distinct(
                        StreamMethods.sorted(null, numbers, closure("{ a, b -> b <=> a }")), null), null, 3)));
        // Skipping 3 of 5 leaves 2, and count returns it as a Long.
        assertEquals(Long.valueOf(2), StreamMethods.count(StreamMethods.skip(StreamMethods.toStream(numbers), null, 3)));

        List<Object> seen = new ArrayList<>();
        // A shell of its own binds seen, so the closure appends to this Java list; the test
        // expects input order.
        GroovyShell shell = new GroovyShell();
        shell.setVariable("seen", seen);
        StreamMethods.forEach(StreamMethods.toStream(numbers), (Closure<?>) shell.evaluate("return { seen << it }"));
        assertEquals(numbers, seen);
        // With neither a stream nor a collection, forEach must throw IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> StreamMethods.forEach(null, closure("{ it }")));
    }

    @Test
    void modelsAreSortedAndGroupedByProperty() {
        List<GloopModel> items = Arrays.asList(item("b", 2), item("a", 3), item("b", 1));
        assertEquals(Arrays.asList(1, 2, 3), StreamMethods.sorted(null, items, "size")
                .map(model -> model.get("size")).collect(Collectors.toList()));
        // A model without a size property must still be kept, so four items come out of four.
        assertEquals(4, StreamMethods.sorted(null, Arrays.asList(item("b", 2), (GloopModel) GloopObject.fromJson("{\"type\":\"c\"}"),
                item("a", 3), item("b", 1)), "size").collect(Collectors.toList()).size());

        // groupBy returns its groups under "groups". Each group holds its key and its elements in
        // input order, as the JSON checks show for key b (sizes 2, then 1).
        GloopModel groups = (GloopModel) StreamMethods.groupBy(null, items, "type").get("groups");
        String json = JsonMethods.gloopObjectToJsonString(groups);
        assertEquals(true, json.contains("{\"key\":\"b\",\"elements\":[{\"type\":\"b\",\"size\":2},{\"type\":\"b\",\"size\":1}]}"), json);
        assertEquals(true, json.contains("{\"key\":\"a\",\"elements\":[{\"type\":\"a\",\"size\":3}]}"), json);
    }
}
