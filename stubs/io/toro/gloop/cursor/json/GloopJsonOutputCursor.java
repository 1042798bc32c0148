// Stand-in for the maker's data-model module (io.toro.gloop), which is not in this repository:
// writes each appended model as JSON, comma separated, inside the opening and closing text that
// its flags ask for.
package io.toro.gloop.cursor.json;

import groovy.util.IndentPrinter;

import io.toro.gloop.object.GloopJsonOutput;
import io.toro.gloop.object.cursor.GloopCursor;
import io.toro.gloop.object.property.GloopObject;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.util.HashSet;

public class GloopJsonOutputCursor implements GloopCursor {

    private final IndentPrinter printer;
    private final Writer destination;
    private final boolean prettyPrint;
    private final String start;
    private final String end;
    private final boolean closeDestination;
    private long count;
    private boolean closed;

    public GloopJsonOutputCursor(IndentPrinter printer, Writer destination, boolean prettyPrint, String start,
            String end, boolean closeDestination) {
        this.printer = printer;
        this.destination = destination;
        this.prettyPrint = prettyPrint;
        this.start = start;
        this.end = end;
        this.closeDestination = closeDestination;
    }

    @Override
    public void append(Object record) {
        printer.print(count++ == 0 ? start : ",");
        GloopObject model = record instanceof GloopObject ? (GloopObject) record : new GloopObject("record", record);
        GloopJsonOutput.asJson(model, printer, false, false, new HashSet<>(), prettyPrint);
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        printer.print((count == 0 ? start : "") + end);
        printer.flush();
        if (closeDestination) {
            try {
                destination.close();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    @Override
    public long size() {
        return count;
    }
}
