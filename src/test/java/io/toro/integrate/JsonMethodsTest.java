/*
 * Checks conversion between Gloop objects and JSON text. It also covers the streaming cursors: one
 * reads chosen nodes of a JSON file, and the other writes appended records as one document. Each
 * test builds its own data, and the cursor tests run inside a GloopExecutionContext that is closed
 * when the try block ends.
 */
package io.toro.integrate;

import static org.junit.jupiter.api.Assertions.assertEquals;

import io.toro.gloop.engine.GloopExecutionContext;
import io.toro.gloop.object.cursor.GloopCursor;
import io.toro.gloop.object.property.GloopModel;
import io.toro.gloop.object.property.GloopObject;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.codehaus.groovy.runtime.GStringImpl;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JsonMethodsTest {

    @TempDir
    Path dir;

    @Test
    void modelsAreWrittenAndReadAsJson() {
        GloopModel person = (GloopModel) GloopObject.fromGloopDoc("person{\n  name\n  age:long\n}");
        // The GString joins "A", the value "nn" and "", so the stored name renders as Ann.
        person.put("name", new GStringImpl(new Object[] {"nn"}, new String[] {"A", ""}));
        // A key with a colon is stored as soapenv_Header, with the original name kept as its
        // alias, and the JSON writer emits the alias.
        person.put("soapenv:Header", new GloopModel("header"));
        assertEquals("soapenv:Header", ((GloopModel) person.get("soapenv_Header")).getAlias());

        // Without flags the unset age is left out. With both flags set, the output is wrapped in
        // the model's name person and the age appears as null.
        assertEquals("{\"name\":\"Ann\",\"soapenv:Header\":{}}", JsonMethods.gloopObjectToJsonString(person));
        assertEquals("{\"person\":{\"name\":\"Ann\",\"age\":null,\"soapenv:Header\":{}}}",
                JsonMethods.gloopObjectToJsonString(person, true, true));

        StringWriter writer = new StringWriter();
        JsonMethods.writeJson(writer, person, false, false, false);
        assertEquals("{\"name\":\"Ann\",\"soapenv:Header\":{}}", writer.toString());

        // An array of plain values comes back as a list. An array of objects becomes a model whose
        // value is the list of models.
        GloopModel read = (GloopModel) JsonMethods.jsonStringToGloopObject("{\"a\":{\"b\":[{\"c\":1}]},\"d\":[1,2]}");
        assertEquals(Arrays.asList(1, 2), read.get("d"));
        GloopModel b = (GloopModel) ((GloopModel) read.get("a")).get("b");
        assertEquals(1, ((GloopModel) ((java.util.List<?>) b.getValue()).get(0)).get("c"));
        assertEquals("{\"x\":true}", JsonMethods.gloopObjectToJsonString(
                JsonMethods.readerToGloopObject(new StringReader("{\"x\":true}"))));
        assertEquals("[1]", JsonMethods.gloopObjectToJsonString(
                JsonMethods.inputStreamToGloopObject(new ByteArrayInputStream("[1]".getBytes(StandardCharsets.UTF_8)))));
    }

    @Test
    void inputCursorStreamsTheNamedNodesOfAFile() throws Exception {
        Path file = dir.resolve("orders.json");
        Files.write(file, "{\"meta\":{\"id\":7},\"orders\":[{\"no\":1},{\"no\":2}],\"other\":[3]}".getBytes(StandardCharsets.UTF_8));

        try (GloopExecutionContext context = new GloopExecutionContext()) {
            // Only orders and meta are streamed, and other is skipped. Records arrive in file
            // order, not in the order of this list. Each record holds its node name and its
            // content under cursorRecord.
            GloopCursor cursor = JsonMethods.getInputCursorFromFile(file.toString(), "UTF-8", Arrays.asList("orders", "meta"), context);
            StringBuilder seen = new StringBuilder();
            while (cursor.hasNext()) {
                cursor.nextRecord();
                GloopModel record = (GloopModel) cursor.getValue();
                seen.append(record.get("nodeName")).append(JsonMethods.gloopObjectToJsonString((GloopObject) record.get("cursorRecord"))).append(' ');
            }
            assertEquals("meta{\"id\":7} orders{\"no\":1} orders{\"no\":2} ", seen.toString());
        }
    }

    @Test
    void outputCursorWritesAppendedRecordsAsOneDocument() {
        StringBuffer buffer = new StringBuffer();
        try (GloopExecutionContext context = new GloopExecutionContext()) {
            // With this combination of flags, the buffer receives a compact document whose records
            // sit in an array under the records key.
            GloopModel output = (GloopModel) JsonMethods.openJsonOutputCursor(false, true, false, true, true, true,
                    "records", "", true, buffer, context).get("jsonCursorOutput");
            GloopModel cursorArray = (GloopModel) output.get("jsonOutputCursor");
            // Records go in both through cursorAppend and through leftShift, Groovy's << operator,
            // and all land in the same array.
            GloopMethods.cursorAppend((GloopCursor) cursorArray.getValue(),
                    Arrays.asList(GloopObject.fromJson("{\"n\":1}"), GloopObject.fromJson("{\"n\":2}")));
            cursorArray.leftShift(GloopObject.fromJson("{\"n\":3}"));
        }
        // Read after the try block, once the context has been closed.
        assertEquals("{\"records\":[{\"n\":1},{\"n\":2},{\"n\":3}]}", buffer.toString());
    }
}
