// Stand-in for the maker's data-model module (io.toro.gloop), which is not in this repository:
// the rows of a query as models, each a copy of the template filled by column label, or with no
// template an open model of one property a column. Closing closes the result set and statement.
package io.toro.gloop.cursor.jdbc;

import io.toro.gloop.engine.GloopExecutionContext;
import io.toro.gloop.object.cursor.GloopCursor;
import io.toro.gloop.object.property.GloopModel;
import io.toro.gloop.object.property.GloopObject;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

public class ResultSetGloopCursor implements GloopCursor {

    private final PreparedStatement statement;
    private final GloopModel template;
    private final ResultSet rows;
    private Boolean ahead;
    private GloopModel value;
    private long count;

    public ResultSetGloopCursor(PreparedStatement statement, GloopModel template, boolean updateable, GloopExecutionContext context)
            throws SQLException {
        this(statement, template, statement.executeQuery(), updateable, context);
    }

    public ResultSetGloopCursor(PreparedStatement statement, GloopModel template, ResultSet rows, boolean updateable,
            GloopExecutionContext context) {
        this.statement = statement;
        this.template = template;
        this.rows = rows;
        if (context != null) {
            context.addCloseable(this);
        }
    }

    @Override
    public boolean hasNext() {
        try {
            if (ahead == null) {
                ahead = !rows.isClosed() && rows.next();
            }
            return ahead;
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    @Override
    public void nextRecord() {
        if (!hasNext()) {
            value = null;
            return;
        }
        ahead = null;
        try {
            GloopModel record = new GloopModel(template == null ? "record" : template.getName(), true);
            ResultSetMetaData columns = rows.getMetaData();
            if (template == null) {
                for (int i = 1; i <= columns.getColumnCount(); i++) {
                    record.put(columns.getColumnLabel(i), rows.getObject(i));
                }
            } else {
                for (GloopObject property : template.getGloopProperties()) {
                    record.put(property.getName(), column(columns, property.getName()) == 0 ? null
                            : rows.getObject(column(columns, property.getName())));
                }
            }
            value = record;
            count++;
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    private static int column(ResultSetMetaData columns, String label) throws SQLException {
        for (int i = 1; i <= columns.getColumnCount(); i++) {
            if (columns.getColumnLabel(i).equalsIgnoreCase(label)) {
                return i;
            }
        }
        return 0;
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
            rows.close();
            statement.close();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }
}
