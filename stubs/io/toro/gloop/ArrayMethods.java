// Stand-in for the maker's data-model module (io.toro.gloop), which is not in this repository:
// list helpers, with Groovy's own sort and find.
package io.toro.gloop;

import groovy.lang.Closure;

import io.toro.gloop.object.property.GloopModel;

import java.util.Collection;
import java.util.List;

import org.codehaus.groovy.runtime.DefaultGroovyMethods;

public final class ArrayMethods {

    private ArrayMethods() {
    }

    /** Adds a non-null element to a collection or an array model. */
    @SuppressWarnings("unchecked")
    public static void addToList(Object list, Object element) {
        if (element == null) {
            return;
        }
        if (list instanceof Collection) {
            ((Collection<Object>) list).add(element);
        } else if (list instanceof GloopModel) {
            ((GloopModel) list).leftShift(element);
        } else {
            throw new IllegalArgumentException("Not a list: " + list);
        }
    }

    public static List sort(Iterable list, Closure closure) {
        return DefaultGroovyMethods.sort(list, closure);
    }

    public static Object find(Iterable list, Closure closure) {
        return DefaultGroovyMethods.find((Object) list, closure);
    }
}
