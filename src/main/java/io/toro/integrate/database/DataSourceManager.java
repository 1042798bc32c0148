/*
 * Keeps named database configurations: saves, deletes and tests them, starts and stops their data
 * sources by name, and lists the data sources either in full or one page at a time.
 */
package io.toro.integrate.database;

import io.toro.common.data.Page;
import io.toro.common.data.Pageable;
import io.toro.integrate.core.database.Database;
import io.toro.integrate.core.database.Driver;

import java.sql.SQLException;
import java.util.List;

public interface DataSourceManager extends AutoCloseable
{
	DataSource getDataSource(String databaseName);

	void saveConfig(Database config);

	boolean deleteConfig(String name);

	void testConfig(Database config) throws SQLException;

	boolean containsDataSource(String name);

	void startDataSource(String name);

	void stopDataSource(String name);

	List<DataSource> getDataSources();

	Page<DataSource> getDataSources(Pageable pageable);

	@Deprecated
	List<Driver> getDrivers();
}
