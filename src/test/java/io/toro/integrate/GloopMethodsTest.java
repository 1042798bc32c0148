/*
 * Tests GloopMethods helpers without a server. It covers converting a dynamic model to and from an
 * array of name/value entries and running a scriptlet against an execution context. It also covers
 * the system time and property helpers, cursor navigation over a streamed JSON array, and
 * throwException.
 */
package io.toro.integrate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.toro.gloop.engine.GloopExecutionContext;
import io.toro.gloop.object.cursor.GloopCursor;
import io.toro.gloop.object.property.GloopModel;
import io.toro.gloop.object.property.GloopObject;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class GloopMethodsTest {

    @Test
    void dynamicModelAndMapModelArrayConvertBothWays() {
        GloopModel dynamic = (GloopModel) GloopObject.fromJson("{\"TORO\":\"Cloud\",\"count\":2}");

        // Entries keep the key order TORO then count, and the numeric value stays a number rather
        // than becoming text.
        GloopModel entries = (GloopModel) GloopMethods.dynamicModelToMapModelArray(dynamic).get("output");
        assertEquals("[{\"name\":\"TORO\",\"value\":\"Cloud\"},{\"name\":\"count\",\"value\":2}]",
                JsonMethods.gloopObjectToJsonString(entries));

        assertEquals("{\"TORO\":\"Cloud\",\"count\":2}",
                JsonMethods.gloopObjectToJsonString(GloopMethods.mapModelArrayToDynamicModel(entries)));
    }

    @Test
    void scriptletReadsAndSetsContextVariables() {
        try (GloopExecutionContext context = new GloopExecutionContext()) {
            context.getCurrentVariableContext().put("name", "world");
            // The scriptlet returns the value of its last assignment. Greeting is written into the
            // context's current variables, appearing after name in the JSON dump.
            assertEquals("hello world", GloopMethods.runScriptlet("greeting = 'hello ' + name", context));
            assertEquals("{\"name\":\"world\",\"greeting\":\"hello world\"}", GloopMethods.contextToJsonString(context));
        }
        assertTrue(GloopMethods.getSystemTime() > 0);
        GloopMethods.setSystemProperty("gloop.test.property", "set");
        assertEquals("set", GloopMethods.getSystemProperty("gloop.test.property", "unset"));
    }

    @Test
    void cursorHelpersSkipReadAndDrainRecords() throws Exception {
        // The $jsonRoot node makes each element of the top-level array a record, four here.
        List<String> nodes = Arrays.asList("$jsonRoot");
        GloopCursor cursor = JsonMethods.getInputCursorFromInputStream(
                new ByteArrayInputStream("[{\"n\":1},{\"n\":2},{\"n\":3},{\"n\":4}]".getBytes(StandardCharsets.UTF_8)),
                "UTF-8", nodes, null);

        // The skip returns how many records it passed over, one, leaving records 2 to 4.
        assertEquals(1, GloopMethods.cursorSkip(cursor, 1));
        assertTrue(GloopMethods.cursorHasNext(cursor));
        GloopMethods.cursorNextRecord(cursor);
        GloopModel record = (GloopModel) GloopMethods.cursorGetValue(cursor);
        // Each value wraps its record under the key cursorRecord.
        assertEquals(2, ((GloopModel) record.get("cursorRecord")).get("n"));

        // Drains the two remaining records, 3 and 4; cursorLast then yields 0 on the exhausted
        // cursor.
        GloopModel rest = (GloopModel) GloopMethods.cursorToArray(cursor).get("cursorValues");
        assertEquals(2, ((List<?>) rest.getValue()).size());
        assertEquals(0, GloopMethods.cursorLast(cursor));
        GloopMethods.cursorClose(cursor);
    }

    @Test
    void throwExceptionThrowsTheMessage() {
        assertEquals("stop", assertThrows(Exception.class, () -> GloopMethods.throwException("stop")).getMessage());
    }
}
