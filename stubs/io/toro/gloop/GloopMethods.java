// Stand-in for the maker's data-model module (io.toro.gloop), which is not in this repository:
// cursor helpers and the JSON of an execution's variables.
package io.toro.gloop;

import io.toro.gloop.engine.GloopExecutionContext;
import io.toro.gloop.object.cursor.GloopCursor;
import io.toro.gloop.object.property.GloopModel;
import io.toro.gloop.object.property.GloopObject;

import java.util.Arrays;
import java.util.Collection;

public final class GloopMethods {

    private GloopMethods() {
    }

    /** Appends the value, or each element of a collection, an array or an array model. */
    public static void cursorAppend(GloopCursor cursor, Object value) {
        if (value instanceof GloopModel && ((GloopModel) value).isArray()) {
            value = ((GloopModel) value).getValue();
        }
        if (value instanceof Object[]) {
            value = Arrays.asList((Object[]) value);
        }
        if (value instanceof Collection) {
            ((Collection<?>) value).forEach(cursor::append);
        } else {
            cursor.append(value);
        }
    }

    public static long cursorSize(GloopCursor cursor) {
        return cursor.size();
    }

    public static int cursorSkip(GloopCursor cursor, int count) {
        int skipped = 0;
        while (skipped < count && cursor.hasNext()) {
            cursor.nextRecord();
            skipped++;
        }
        return skipped;
    }

    public static int cursorLast(GloopCursor cursor) {
        return cursorSkip(cursor, Integer.MAX_VALUE);
    }

    public static void cursorClose(GloopCursor cursor) {
        cursor.close();
    }

    /** @return {@code output{ cursorValues[]{} }} holding the cursor's remaining records. */
    public static GloopModel cursorToArray(GloopCursor cursor) {
        GloopModel output = (GloopModel) GloopObject.fromGloopDoc("output{\n  cursorValues[]*{\n  }\n}");
        GloopModel values = (GloopModel) output.get("cursorValues");
        while (cursor.hasNext()) {
            cursor.nextRecord();
            values.leftShift(cursor.getValue());
        }
        return output;
    }

    public static String contextToJsonString(GloopExecutionContext context) {
        return context.getCurrentVariableContext().asJson(false, false);
    }
}
