// Stand-in for the maker's data-model module (io.toro.gloop), which is not in this repository:
// reads the rows of a flat file (delimited, fixed width or Excel) as models, one property a
// column, named by the names it is given, else by the header row, else col0..n.
package io.toro.gloop.cursor.flatfile;

import io.toro.gloop.object.cursor.GloopCursor;
import io.toro.gloop.object.property.GloopModel;

import java.util.Iterator;
import java.util.List;

public class FlatFileInputCursor implements GloopCursor {

    private final Iterator<List<Object>> rows;
    private final List<String> names;
    private final AutoCloseable source;
    private GloopModel value;
    private long count;

    /**
     * @param rows   the data rows
     * @param names  the column names, or null for col0..n
     * @param source what to close with the cursor
     */
    public FlatFileInputCursor(Iterator<List<Object>> rows, List<String> names, AutoCloseable source) {
        this.rows = rows;
        this.names = names;
        this.source = source;
    }

    @Override
    public boolean hasNext() {
        return rows.hasNext();
    }

    @Override
    public void nextRecord() {
        if (!rows.hasNext()) {
            value = null;
            return;
        }
        List<Object> row = rows.next();
        GloopModel record = new GloopModel("record", true);
        for (int i = 0; i < row.size(); i++) {
            record.put(names != null && i < names.size() ? names.get(i) : "col" + i, row.get(i));
        }
        value = record;
        count++;
    }

    @Override
    public Object getValue() {
        return value;
    }

    @Override
    public long size() {
        return count;
    }

    @Override
    public void close() {
        try {
            source.close();
        } catch (Exception e) {
            throw new IllegalStateException("Unable to close the flat file", e);
        }
    }
}
