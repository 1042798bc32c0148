// Stand-in for the maker's data-model module (io.toro.gloop), which is not in this repository:
// a cursor over records, read one at a time (input cursors) or written one at a time (output
// cursors).
package io.toro.gloop.object.cursor;

public interface GloopCursor extends AutoCloseable {

    /** An output cursor has nothing to read. */
    default boolean hasNext() {
        return false;
    }

    /** Moves to the next record; the value is null once there is none. */
    default void nextRecord() {
    }

    /** @return the current record; it stays readable after close. */
    default Object getValue() {
        return null;
    }

    /** Writes a record to an output cursor; an input cursor is not written. */
    default void append(Object record) {
        throw new UnsupportedOperationException("An input cursor is read, not written");
    }

    /** @return the number of records read or written so far. */
    long size();

    @Override
    void close();
}
