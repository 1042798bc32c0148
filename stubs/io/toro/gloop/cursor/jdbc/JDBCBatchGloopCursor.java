// Stand-in for the maker's data-model module (io.toro.gloop), which is not in this repository:
// binds each appended model's values, in property order, to the statement's parameters and adds
// it to the batch; the batch runs every batchSize rows (when positive) and on close.
package io.toro.gloop.cursor.jdbc;

import io.toro.gloop.engine.GloopExecutionContext;
import io.toro.gloop.object.cursor.GloopCursor;
import io.toro.gloop.object.property.GloopModel;
import io.toro.gloop.object.property.GloopObject;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public class JDBCBatchGloopCursor implements GloopCursor {

    private final PreparedStatement statement;
    private final int batchSize;
    private long count;
    private int pending;
    private boolean stopped;

    /** @param parameterNames not read: parameters bind in the order of the records' properties */
    public JDBCBatchGloopCursor(Object parameterNames, PreparedStatement statement, GloopModel model, int batchSize,
            GloopExecutionContext context) {
        this.statement = statement;
        this.batchSize = batchSize;
        if (context != null) {
            context.addCloseable(this);
        }
    }

    @Override
    public void append(Object record) {
        try {
            int index = 1;
            for (GloopObject property : ((GloopModel) record).getGloopProperties()) {
                statement.setObject(index++, ((GloopModel) record).get(property.getName()));
            }
            statement.addBatch();
            count++;
            if (++pending == batchSize) {
                executeBatch();
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    public void executeBatch() throws SQLException {
        if (pending > 0) {
            pending = 0;
            statement.executeBatch();
        }
    }

    public boolean isStopped() {
        return stopped;
    }

    public PreparedStatement getPs() {
        return statement;
    }

    @Override
    public long size() {
        return count;
    }

    @Override
    public void close() {
        if (!stopped) {
            stopped = true;
            try {
                executeBatch();
            } catch (SQLException e) {
                throw new IllegalStateException(e.getMessage(), e);
            }
        }
    }
}
