// Stand-in for the maker's data-model module (io.toro.gloop), which is not in this repository:
// writes each appended model as a row of a flat file, its values in the order of the names it is
// given, else of the first record's properties; a header row first when asked.
package io.toro.gloop.cursor.flatfile;

import io.toro.gloop.object.cursor.GloopCursor;
import io.toro.gloop.object.property.GloopModel;
import io.toro.gloop.object.property.GloopObject;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class FlatFileOutputCursor implements GloopCursor {

    /** Writes the rows of one kind of flat file. */
    public interface RowWriter {

        void write(List<?> row) throws IOException;

        void close() throws IOException;
    }

    private final RowWriter writer;
    private final boolean writeHeaderRecord;
    private List<String> names;
    private long count;
    private boolean closed;

    public FlatFileOutputCursor(RowWriter writer, List<String> names, boolean writeHeaderRecord) {
        this.writer = writer;
        this.names = names;
        this.writeHeaderRecord = writeHeaderRecord;
    }

    @Override
    public void append(Object record) {
        GloopModel model = (GloopModel) record;
        try {
            if (count++ == 0) {
                if (names == null) {
                    names = model.getGloopProperties().stream().map(GloopObject::getName).collect(Collectors.toList());
                }
                if (writeHeaderRecord) {
                    writer.write(names);
                }
            }
            List<Object> row = new ArrayList<>();
            names.forEach(name -> row.add(model.get(name)));
            writer.write(row);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public void close() {
        if (!closed) {
            closed = true;
            try {
                writer.close();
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
