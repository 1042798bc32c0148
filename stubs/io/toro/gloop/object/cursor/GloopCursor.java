// Stand-in for the maker's data-model module (io.toro.gloop), which is not in this repository:
// a cursor over records, read one at a time (input cursors) or written one at a time (output
// cursors).
package io.toro.gloop.object.cursor;

public interface GloopCursor extends AutoCloseable {

    boolean hasNext();

    /** Moves to the next record; the value is null once there is none. */
    void nextRecord();

    /** @return the current record; it stays readable after close. */
    Object getValue();

    /** Writes a record to an output cursor. */
    void append(Object record);

    /** @return the number of records read or written so far. */
    long size();

    @Override
    void close();
}
