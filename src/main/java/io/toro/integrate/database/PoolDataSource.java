/*
 * Wraps one Bitronix PoolingDataSource that exists only between start and stop; while it is null
 * every JDBC call fails with an SQLException and getStatus reports STOPPED. start builds the
 * Bitronix pool from the Database configuration, and the DataSource methods delegate to it through
 * pool(). The metadata methods share read, which borrows a connection, runs one DatabaseMetaData
 * query and maps each row through a small lambda.
 */
package io.toro.integrate.database;

import io.toro.integrate.core.database.Database;
import io.toro.integrate.core.util.ESBUtils;

import bitronix.tm.resource.jdbc.PoolingDataSource;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Logger;

/**
 * A connection pool of the server: a Bitronix pool (JTA-aware) over its configuration. With
 * {@code xa} set, the driver class names the database's XADataSource; otherwise a plain driver
 * takes part in transactions through Bitronix's last-resource commit (one such pool a transaction).
 */
@SuppressWarnings("deprecation")
class PoolDataSource implements DataSource {

    /**
     * The configuration is fixed for the object's life; a changed configuration means a new
     * PoolDataSource, as saveConfig does.
     */
    private final Database config;
    /**
     * Guarded by this object's lock; null means stopped.
     */
    private PoolingDataSource pool;

    PoolDataSource(Database config) {
        this.config = config;
    }

    /** @return the URL with {@code ${toroesb.home}} replaced by the server's home */
    static String url(Database config) {
        // Every occurrence is replaced: with home /opt/app, jdbc:h2:${toroesb.home}/data/db
        // becomes jdbc:h2:/opt/app/data/db.
        return config.getUrl().replace("${toroesb.home}", ESBUtils.getHome());
    }

    synchronized void start() {
        // Starting a started pool does nothing, so repeated starts keep the same pool.
        if (pool != null) {
            return;
        }
        PoolingDataSource started = new PoolingDataSource();
        // Bitronix tells resources apart by this unique name, here the pool's name.
        started.setUniqueName(config.getName());
        started.setMinPoolSize(config.getMinPoolSize());
        started.setMaxPoolSize(config.getMaxPoolSize());
        started.setAllowLocalTransactions(config.isAllowLocalTransactions());
        started.setEnableJdbc4ConnectionTest(config.isEnableJdbc4ConnectionTest());
        started.setTestQuery(config.getTestQuery());
        // The isolation level is passed by its enum constant's name.
        started.setIsolationLevel(config.getIsolationLevel().name());
        if (config.isXa()) {
            // For XA the configured class is the XADataSource itself; otherwise Bitronix's
            // LrcXADataSource wraps the plain JDBC driver named in driverClassName.
            started.setClassName(config.getDriverClassName());
        } else {
            started.setClassName("bitronix.tm.resource.jdbc.lrc.LrcXADataSource");
            started.getDriverProperties().put("driverClassName", config.getDriverClassName());
        }
        started.getDriverProperties().put("url", url(config));
        started.getDriverProperties().put("user", config.getUsername());
        // A null password goes to the driver as an empty string.
        started.getDriverProperties().put("password", config.getPassword() == null ? "" : config.getPassword());
        started.init();
        // The field is set only after init succeeds, so a failed start leaves the pool stopped and
        // start can be tried again.
        pool = started;
    }

    synchronized void stop() {
        if (pool != null) {
            // Closing releases the Bitronix pool; clearing the field lets a later start build a
            // fresh one from the same configuration.
            pool.close();
            pool = null;
        }
    }

    /**
     * The lock is held only while reading the field, so a slow getConnection on the returned pool
     * does not block start or stop.
     */
    private synchronized PoolingDataSource pool() throws SQLException {
        if (pool == null) {
            throw new SQLException("Connection pool " + config.getName() + " is not started");
        }
        return pool;
    }

    @Override
    public Database getConfig() {
        return config;
    }

    @Override
    public synchronized Database.Status getStatus() {
        return pool == null ? Database.Status.STOPPED : Database.Status.STARTED;
    }

    @Override
    public Connection getConnection() throws SQLException {
        return pool().getConnection();
    }

    @Override
    public Connection getConnection(String username, String password) throws SQLException {
        return pool().getConnection(username, password);
    }

    @Override
    public PrintWriter getLogWriter() throws SQLException {
        return pool().getLogWriter();
    }

    @Override
    public void setLogWriter(PrintWriter out) throws SQLException {
        pool().setLogWriter(out);
    }

    @Override
    public void setLoginTimeout(int seconds) throws SQLException {
        pool().setLoginTimeout(seconds);
    }

    @Override
    public int getLoginTimeout() throws SQLException {
        return pool().getLoginTimeout();
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        // Always throws, which JDBC allows when a data source has no java.util.logging parent
        // logger.
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public <T> T unwrap(Class<T> type) throws SQLException {
        return pool().unwrap(type);
    }

    @Override
    public boolean isWrapperFor(Class<?> type) throws SQLException {
        return pool().isWrapperFor(type);
    }

    /** Reads rows of the database's metadata. */
    private interface MetaDataQuery {
        ResultSet run(DatabaseMetaData metaData) throws SQLException;
    }

    /** Maps a row of a metadata result. */
    private interface RowMapper<T> {
        T map(ResultSet row) throws SQLException;
    }

    /**
     * Each call borrows one connection and closes both it and the result set when done; an
     * SQLException, including the one for a stopped pool, becomes a DataSourceException carrying
     * only the message, not the cause.
     */
    private <T> List<T> read(MetaDataQuery query, RowMapper<T> mapper) {
        try (Connection connection = getConnection(); ResultSet rows = query.run(connection.getMetaData())) {
            List<T> found = new ArrayList<>();
            while (rows.next()) {
                found.add(mapper.map(rows));
            }
            return found;
        } catch (SQLException e) {
            throw new DataSourceException("Unable to read the metadata of " + config.getName() + ": " + e.getMessage());
        }
    }

    @Override
    public List<Database.Schema> getSchemas() {
        return read(DatabaseMetaData::getSchemas, row -> new Database.Schema(row.getString("TABLE_CATALOG"), row.getString("TABLE_SCHEM")));
    }

    @Override
    public List<Database.Table> getTables(Database.Table.Filter filter) {
        // The null types argument asks JDBC for tables of every type.
        return read(metaData -> metaData.getTables(filter.catalog(), filter.schemaPattern(), filter.namePattern(), null),
                row -> new Database.Table(row.getString("TABLE_CAT"), row.getString("TABLE_SCHEM"), row.getString("TABLE_NAME"),
                        row.getString("TABLE_TYPE")));
    }

    @Override
    public List<Database.Table.Column> getTableColumns(String tableName, Database.Table.Column.Filter filter) {
        return read(metaData -> metaData.getColumns(filter.catalog(), filter.schemaPattern(), tableName, filter.namePattern()),
                row -> new Database.Table.Column(row.getString("COLUMN_NAME"), row.getString("TYPE_NAME"), row.getInt("COLUMN_SIZE"),
                        row.getInt("NULLABLE") == DatabaseMetaData.columnNullable));
    }

    @Override
    public List<Database.Function> getFunctions(Database.Function.Filter filter) {
        return read(metaData -> metaData.getFunctions(filter.catalog(), filter.schemaPattern(), filter.namePattern()),
                row -> new Database.Function(row.getString("FUNCTION_CAT"), row.getString("FUNCTION_SCHEM"), row.getString("FUNCTION_NAME")));
    }

    @Override
    public List<Database.Function.Column> getFunctionColumns(String functionName, Database.Function.Column.Filter filter) {
        // COLUMN_TYPE is the parameter's kind, such as in, out or return value, not its SQL type.
        return read(metaData -> metaData.getFunctionColumns(filter.catalog(), filter.schemaPattern(), functionName, filter.namePattern()),
                row -> new Database.Function.Column(row.getString("COLUMN_NAME"), row.getString("TYPE_NAME"), row.getInt("COLUMN_TYPE")));
    }

    @Override
    public List<Database.Function> getProcedures(Database.Function.Filter filter) {
        // Procedures come back as the same Database.Function type as functions, read from the
        // PROCEDURE_ columns.
        return read(metaData -> metaData.getProcedures(filter.catalog(), filter.schemaPattern(), filter.namePattern()),
                row -> new Database.Function(row.getString("PROCEDURE_CAT"), row.getString("PROCEDURE_SCHEM"), row.getString("PROCEDURE_NAME")));
    }

    @Override
    public List<Database.Function.Column> getProcedureColumns(String functionName, Database.Function.Column.Filter filter) {
        return read(metaData -> metaData.getProcedureColumns(filter.catalog(), filter.schemaPattern(), functionName, filter.namePattern()),
                row -> new Database.Function.Column(row.getString("COLUMN_NAME"), row.getString("TYPE_NAME"), row.getInt("COLUMN_TYPE")));
    }

    @Override
    public List<String> getKeywords(Database.KeywordType keywordType) {
        try (Connection connection = getConnection()) {
            DatabaseMetaData metaData = connection.getMetaData();
            String list;
            switch (keywordType) {
                case NUMERIC_FUNCTIONS:
                    list = metaData.getNumericFunctions();
                    break;
                case STRING_FUNCTIONS:
                    list = metaData.getStringFunctions();
                    break;
                case SYSTEM_FUNCTIONS:
                    list = metaData.getSystemFunctions();
                    break;
                case TIME_DATE_FUNCTIONS:
                    list = metaData.getTimeDateFunctions();
                    break;
                // Any other keyword type reads the database's SQL keywords.
                default:
                    list = metaData.getSQLKeywords();
            }
            // The lists are comma-separated and split as they are, without trimming: "ABS,ACOS"
            // gives [ABS, ACOS], and null or empty gives an empty list; a non-empty result is a
            // fixed-size list.
            return list == null || list.isEmpty() ? new ArrayList<>() : Arrays.asList(list.split(","));
        } catch (SQLException e) {
            throw new DataSourceException("Unable to read the keywords of " + config.getName() + ": " + e.getMessage());
        }
    }
}
