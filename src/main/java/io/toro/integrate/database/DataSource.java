/*
 * Extends the JDBC data source contract with lookups of its configuration, status and schema
 * metadata. Each metadata query has one abstract form that takes a filter and a default overload
 * that passes the matching empty filter to it, so implementers only write the filtered form.
 */
package io.toro.integrate.database;

import io.toro.integrate.core.database.Database;

import java.util.List;

@Deprecated
public interface DataSource extends javax.sql.DataSource {
    Database getConfig();

    Database.Status getStatus();

    List<Database.Schema> getSchemas();

    List<Database.Table> getTables(Database.Table.Filter filter);

    /**
     * Passes Table.Filter.empty(), so the result is whatever the filtered form returns for an
     * empty filter.
     */
    default List<Database.Table> getTables() {
        return getTables(Database.Table.Filter.empty());
    }

    List<Database.Table.Column> getTableColumns(String tableName, Database.Table.Column.Filter filter);

    default List<Database.Table.Column> getTableColumns(String tableName) {
        return getTableColumns(tableName, Database.Table.Column.Filter.empty());
    }

    List<Database.Function> getFunctions(Database.Function.Filter filter);

    default List<Database.Function> getFunctions() {
        return getFunctions(Database.Function.Filter.empty());
    }

    List<Database.Function.Column> getFunctionColumns(String functionName, Database.Function.Column.Filter filter);

    default List<Database.Function.Column> getFunctionColumns(String functionName) {
        return getFunctionColumns(functionName, Database.Function.Column.Filter.empty());
    }

    /**
     * Procedures use the same Function and Function.Column types as functions, and are filtered
     * with Function filters.
     */
    List<Database.Function> getProcedures(Database.Function.Filter filter);

    default List<Database.Function> getProcedures() {
        return getProcedures(Database.Function.Filter.empty());
    }

    List<Database.Function.Column> getProcedureColumns(String functionName, Database.Function.Column.Filter filter);

    default List<Database.Function.Column> getProcedureColumns(String functionName) {
        return getProcedureColumns(functionName, Database.Function.Column.Filter.empty());
    }

    List<String> getKeywords(Database.KeywordType keywordType);
}
