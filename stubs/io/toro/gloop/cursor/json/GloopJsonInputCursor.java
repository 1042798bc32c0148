// Stand-in for the maker's data-model module (io.toro.gloop), which is not in this repository:
// reads the values of the named JSON fields as a stream of records, each
// {nodeName, cursorRecord}; the elements of an array are one record each, and the name
// "$jsonRoot" selects the elements of a root array.
package io.toro.gloop.cursor.json;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;

import io.toro.gloop.engine.GloopExecutionContext;
import io.toro.gloop.object.cursor.GloopCursor;
import io.toro.gloop.object.property.GloopModel;
import io.toro.gloop.object.property.GloopObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.util.List;

public class GloopJsonInputCursor implements GloopCursor {

    public static final String JSON_ROOT = "$jsonRoot";

    private final List<String> jsonNodeNames;
    private final JsonParser parser;
    private String arrayNodeName;
    private GloopModel next;
    private boolean fetched;
    private GloopModel current;
    private long count;

    public GloopJsonInputCursor(List<String> jsonNodeNames, String filename, String encoding,
            GloopExecutionContext context) throws IOException {
        this(jsonNodeNames, new FileInputStream(filename), encoding, context);
    }

    public GloopJsonInputCursor(List<String> jsonNodeNames, InputStream in, String encoding,
            GloopExecutionContext context) throws IOException {
        this.jsonNodeNames = jsonNodeNames;
        this.parser = GloopObject.MAPPER.getFactory().createParser(new InputStreamReader(in, encoding == null ? "UTF-8" : encoding));
        if (context != null) {
            context.addCloseable(this);
        }
    }

    private GloopModel fetch() throws IOException {
        for (JsonToken token = parser.nextToken(); token != null; token = parser.nextToken()) {
            if (arrayNodeName != null) {
                if (token != JsonToken.END_ARRAY) {
                    return record(arrayNodeName, parser.readValueAsTree());
                }
                arrayNodeName = null;
            } else if (token == JsonToken.START_ARRAY && parser.getParsingContext().getParent().inRoot()
                    && jsonNodeNames.contains(JSON_ROOT)) {
                arrayNodeName = JSON_ROOT;
            } else if (token == JsonToken.FIELD_NAME && jsonNodeNames.contains(parser.currentName())) {
                String name = parser.currentName();
                if (parser.nextToken() == JsonToken.START_ARRAY) {
                    arrayNodeName = name;
                } else {
                    return record(name, parser.readValueAsTree());
                }
            }
        }
        return null;
    }

    private static GloopModel record(String nodeName, JsonNode node) {
        GloopModel record = new GloopModel("record", true);
        record.put("nodeName", nodeName);
        record.put("cursorRecord", GloopObject.fromJson("cursorRecord", node));
        return record;
    }

    @Override
    public boolean hasNext() {
        if (!fetched) {
            try {
                next = fetch();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            fetched = true;
        }
        return next != null;
    }

    @Override
    public void nextRecord() {
        current = hasNext() ? next : null;
        count += current == null ? 0 : 1;
        fetched = false;
    }

    @Override
    public Object getValue() {
        return current;
    }

    @Override
    public long size() {
        return count;
    }

    @Override
    public void close() {
        try {
            parser.close();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
