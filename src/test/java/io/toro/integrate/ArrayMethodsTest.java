/*
 * Checks ArrayMethods: adding to plain lists and to array-flagged GloopModels, plus sorting and
 * finding with Groovy closures that are compiled from source text.
 */
package io.toro.integrate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import groovy.lang.Closure;
import groovy.lang.GroovyShell;

import io.toro.gloop.object.property.GloopModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class ArrayMethodsTest {

    /**
     * Prefixing "return " makes the shell evaluate the text as a closure literal and hand back the
     * Closure object rather than calling it.
     */
    private static Closure<?> closure(String code) {
        return (Closure<?>) new GroovyShell().evaluate("return " + code);
    }

    /**
     * A null is not added to a plain list, an array GloopModel gains the item in its value list,
     * and a target that is not a list is rejected with IllegalArgumentException.
     */
    @Test
    void addToListSkipsNullsAndAppendsToArrayModels() {
        List<Object> list = new ArrayList<>();
        ArrayMethods.addToList(list, "a");
        ArrayMethods.addToList(list, null);
        assertEquals(Arrays.asList("a"), list);

        GloopModel array = new GloopModel("items");
        array.setArray(true);
        ArrayMethods.addToList(array, new GloopModel("item"));
        assertEquals(1, ((List<?>) array.getValue()).size());

        assertThrows(IllegalArgumentException.class, () -> ArrayMethods.addToList("not a list", "a"));
    }

    @Test
    void sortAndFindUseGroovyClosures() {
        List<String> words = new ArrayList<>(Arrays.asList("hello", "hi", "hey"));
        // A one-argument closure gives the sort key, so the words come back by ascending length:
        // hi (2), hey (3), hello (5).
        assertEquals(Arrays.asList("hi", "hey", "hello"), ArrayMethods.sort(words, closure("{ it.length() }")));
        // A two-argument closure acts as a comparator. Comparing b to a reverses the order, giving
        // hello, hey, hi.
        assertEquals(Arrays.asList("hello", "hey", "hi"), ArrayMethods.sort(words, closure("{ a, b -> b.length() <=> a.length() }")));
        // Both hey and hello start with "he", but only hey has length 3.
        assertEquals("hey", ArrayMethods.find(words, closure("{ it.startsWith('he') && it.length() == 3 }")));
    }
}
