package io.toro.integrate.database;

import com.google.common.base.Converter;

import io.toro.integrate.core.database.Database;
import io.toro.integrate.core.jdbc.connection.model.JDBCConnectionInfo;

/**
 * The {@link DatabaseConfigConverter} provides conversion logic for the
 * JDBC connection details to the ESB model representation.
 */
public abstract class DatabaseConfigConverter extends Converter<JDBCConnectionInfo, Database> {

}
