/*
 * Exposes three list helpers to Gloop scripts, and each one delegates straight to
 * io.toro.gloop.ArrayMethods. The annotations carry the descriptions, nullability rules and
 * closure defaults that script authors see; no logic runs in this class.
 */
package io.toro.integrate;

import groovy.lang.Closure;

import io.toro.gloop.annotation.GloopComment;
import io.toro.gloop.annotation.GloopParameter;

import java.util.List;

public class ArrayMethods {

    /**
     * Both parameters are declared non-null. Any handling of a null element is left entirely to
     * the delegate, since this method checks nothing.
     */
    @GloopComment("Add a non-null object to a list, if the value is null, it will not be added")
    public static void addToList(
            @GloopParameter(value = "the list to add to", allowNull = false) Object list,
            @GloopParameter(value = "the element to add to the list", allowNull = false) Object element
    ) {
        io.toro.gloop.ArrayMethods.addToList(list, element);
    }

    /**
     * A GloopParameter placed on the method itself describes the returned value rather than an
     * argument.
     */
    @GloopParameter("a newly created sorted List")
    @GloopComment("Sorts this Iterable using the given Closure to determine the correct ordering. If the Iterable is a List,\n" +
            "it is sorted in place and returned. Otherwise, the elements are first placed\n" +
            "into a new list which is then sorted and returned - leaving the original Iterable unchanged.\n" +
            "<p>\n" +
            "If the Closure has two parameters\n" +
            "it is used like a traditional Comparator. I.e. it should compare\n" +
            "its two parameters for order, returning a negative integer,\n" +
            "zero, or a positive integer when the first parameter is less than,\n" +
            "equal to, or greater than the second respectively. Otherwise,\n" +
            "the Closure is assumed to take a single parameter and return a\n" +
            "Comparable (typically an Integer) which is then used for\n" +
            "further comparison.\n" +
            "<pre class=\"groovyTestCase\">assert [\"hi\",\"hey\",\"hello\"] == [\"hello\",\"hi\",\"hey\"].sort { it.length() }</pre>\n" +
            "<pre class=\"groovyTestCase\">assert [\"hi\",\"hey\",\"hello\"] == [\"hello\",\"hi\",\"hey\"].sort { a, b -> a.length() <=>\n" +
            "b.length() }</pre>")
    public static List sort(
            @GloopParameter("the Iterable to be sorted") Iterable list,
            @GloopParameter(value = "a 1 or 2 arg Closure used to determine the correct ordering",
                    defaultValue = "{ a, b ->\n    a <=> b\n}") Closure sortClosure
    ) {
        // The declared default closure compares two elements with Groovy's <=> operator, which
        // orders by natural ordering, so [3, 1, 2] would become [1, 2, 3].
        return io.toro.gloop.ArrayMethods.sort(list, sortClosure);
    }

    @GloopParameter("the first Object found or null if none was found")
    @GloopComment("Finds the first value matching the closure condition")
    public static Object find(
            @GloopParameter("an Iterable") Iterable list,
            @GloopParameter(value = "a closure condition",
                    defaultValue = "{ a ->\n    a != null\n}") Closure findClosure
    ) {
        // The declared default closure accepts the first non-null element, so [null, 5, 7] would
        // give 5.
        return io.toro.gloop.ArrayMethods.find(list, findClosure);
    }
}
