// Stand-in for the maker's data-model module (io.toro.gloop), which is not in this repository:
// opens a JSON output cursor.
package io.toro.gloop;

import groovy.util.IndentPrinter;

import io.toro.gloop.cursor.json.GloopJsonOutputCursor;
import io.toro.gloop.engine.GloopExecutionContext;
import io.toro.gloop.object.property.GloopModel;
import io.toro.gloop.object.property.GloopObject;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public final class JsonMethods {

    private JsonMethods() {
    }

    /**
     * @return {@code output{ jsonCursorOutput{ indentPrinter, jsonOutputCursor[] } }}, where the
     *     array writes what is appended to it to the destination (a StringBuffer, Writer or File).
     */
    public static GloopModel openJsonOutputCursor(boolean prettyPrint, boolean printStartDocumentBrace,
            boolean printCommaAtStart, boolean printStartArrayBracket, boolean printEndArrayBracket,
            boolean printEndDocumentBrace, String name, String indent, boolean closeDestination, Object destination,
            GloopExecutionContext context) {
        Writer writer;
        try {
            writer = destination instanceof StringBuffer ? new StringBufferWriter((StringBuffer) destination)
                    : destination instanceof Writer ? (Writer) destination
                    : destination instanceof File ? Files.newBufferedWriter(((File) destination).toPath(), StandardCharsets.UTF_8)
                    : null;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        if (writer == null) {
            throw new IllegalArgumentException("Unsupported JSON destination: " + destination);
        }
        IndentPrinter printer = new IndentPrinter(writer, indent, prettyPrint);
        String start = (printStartDocumentBrace ? "{" : "") + (printCommaAtStart ? "," : "")
                + (name != null ? "\"" + name + "\":" : "") + (printStartArrayBracket ? "[" : "");
        String end = (printEndArrayBracket ? "]" : "") + (printEndDocumentBrace ? "}" : "");
        GloopJsonOutputCursor cursor = new GloopJsonOutputCursor(printer, writer, prettyPrint, start, end, closeDestination);
        if (context != null) {
            context.addCloseable(cursor);
        }
        GloopModel output = (GloopModel) GloopObject.fromGloopDoc("output{\n  jsonCursorOutput{\n    indentPrinter:object\n"
                + "    jsonOutputCursor[]*{\n    }\n  }\n}");
        GloopModel jsonCursorOutput = (GloopModel) output.get("jsonCursorOutput");
        jsonCursorOutput.put("indentPrinter", printer);
        ((GloopModel) jsonCursorOutput.get("jsonOutputCursor")).setValue(cursor);
        return output;
    }

    private static final class StringBufferWriter extends Writer {

        private final StringBuffer buffer;

        StringBufferWriter(StringBuffer buffer) {
            this.buffer = buffer;
        }

        @Override
        public void write(char[] chars, int offset, int length) {
            buffer.append(chars, offset, length);
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() {
        }
    }
}
