// Stand-in for the maker's data-model module (io.toro.gloop), which is not in this repository:
// writes a model's JSON to a Groovy IndentPrinter.
package io.toro.gloop.object;

import groovy.util.IndentPrinter;

import io.toro.gloop.object.property.GloopObject;

import java.io.StringWriter;
import java.util.Set;

public final class GloopJsonOutput {

    private GloopJsonOutput() {
    }

    public static void asJson(GloopObject object, IndentPrinter printer, boolean includeRoot, boolean includeNulls,
            Set<Object> visited, boolean pretty) {
        StringWriter json = new StringWriter();
        object.asJson(json, pretty, includeNulls, includeRoot);
        printer.print(json.toString());
    }
}
