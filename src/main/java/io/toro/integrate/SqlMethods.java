/*
 * Gives Gloop services static helpers for SQL work: getting JDBC connections from named pools or
 * from raw driver settings, running statements with named parameters, building cursors for selects
 * and batched inserts, and handling JTA transactions. Pool connections are cached in the execution
 * context's reusable variables and registered as closeables, so later calls in the same execution
 * share one connection. Named parameters such as :id are rewritten by Spring's NamedParameterUtils
 * into positional ? placeholders before a statement is prepared. startTransaction keeps its
 * transaction in a per-thread holder, and the no-argument commitTransaction and
 * rollbackTransaction read it from there, so they must run on the same thread after a start.
 */
package io.toro.integrate;

import groovy.lang.Closure;
import groovy.sql.Sql;

import io.toro.gloop.Gloop;
import io.toro.gloop.annotation.GloopComment;
import io.toro.gloop.annotation.GloopObjectParameter;
import io.toro.gloop.annotation.GloopParameter;
import io.toro.gloop.cursor.jdbc.JDBCBatchGloopCursor;
import io.toro.gloop.cursor.jdbc.ResultSetGloopCursor;
import io.toro.gloop.engine.GloopExecutionContext;
import io.toro.gloop.exception.GloopException;
import io.toro.gloop.object.cursor.GloopCursor;
import io.toro.gloop.object.property.GloopModel;
import io.toro.integrate.core.exception.ToroException;
import io.toro.integrate.database.DataSourceManager;
import io.toro.integrate.transaction.TransactionFacade;
import io.toro.integrate.transaction.Transactions;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.NamedThreadLocal;
import org.springframework.jdbc.core.PreparedStatementCreator;
import org.springframework.jdbc.core.PreparedStatementCreatorFactory;
import org.springframework.jdbc.core.SqlParameter;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterUtils;
import org.springframework.jdbc.core.namedparam.ParsedSql;

@SuppressWarnings("unused")
public final class SqlMethods
{
	/**
	 * Gloop model definition for the connectionParameters argument of the driver-based
	 * getDatabaseConnection. Its four field names are the keys that method reads with get(), so
	 * renaming a field here breaks that lookup.
	 */
	private static final String gloopSqlConnectionParametersModel="connectionParameters:JDBC Connection Parameters{\n" +
			"driverClassName::JDBC Driver Class Name\n" +
			"url::JDBC Connection URL\n" +
			"username::Database username\n" +
			"password::Database password\n" +
			"}";

	/**
	 * Holds the transaction from startTransaction for the current thread only, so another thread's
	 * commitTransaction or rollbackTransaction cannot reach it.
	 */
	private static final ThreadLocal<TransactionFacade> CURRENT_TX = new NamedThreadLocal<>(SqlMethods.class.getName());
	/**
	 * Static, but assigned only by the Spring-injected constructor. Every pool-based method,
	 * including sql(), needs the bean to be created first.
	 */
	private static DataSourceManager MANAGER;

	@Autowired
	SqlMethods(DataSourceManager dataSourceManager)
	{
		MANAGER = dataSourceManager;
	}

	@GloopComment("Commits the current JTA transaction")
	public static void commitTransaction()
	{
		TransactionFacade tx = CURRENT_TX.get();

		// Reached when startTransaction has not run on this thread.
		if (tx == null)
		{
			throw new IllegalStateException("No transaction found in the current thread");
		}

		tx.commit();
	}

	/**
	 * Commits directly on the given JDBC connection and does not touch the thread's JTA
	 * transaction.
	 */
	public static void commitTransaction(@GloopParameter(allowNull=false)Connection connection) throws SQLException
	{
		connection.commit();
	}

	@GloopComment("Rolls back the current JTA transaction")
	public static void rollbackTransaction()
	{
		TransactionFacade tx = CURRENT_TX.get();

		if (tx == null)
		{
			throw new IllegalStateException("No transaction found in the current thread");
		}

		tx.rollback();
	}

	public static void rollbackTransaction(@GloopParameter(allowNull=false)Connection connection) throws SQLException
	{
		connection.rollback();
	}

	public static void closeConnection(@GloopParameter(allowNull=false)Connection connection) throws SQLException
	{
		connection.close();
	}

	@GloopParameter(name="databaseConnection")
	public static Connection getDatabaseConnection(@GloopParameter(allowNull=false)String databaseConnectionName, GloopExecutionContext context) throws SQLException
	{
		if (context != null)
		{
			// The cache key is the pool name plus a suffix, so the pool "orders" is stored under
			// "ordersJDBCConnection". Every call for the same pool in one execution therefore gets
			// the same connection and shares its commit state.
			Connection connection = (Connection) context.getReuseableVariables().get(databaseConnectionName+"JDBCConnection");
			
			if (connection != null)
			{
				return connection;
			}
		}
		
		// Otherwise get the named connection
		Connection connection = MANAGER.getDataSource(databaseConnectionName).getConnection();
		if (connection == null)
		{
			throw new SQLException("No connection pool called "+databaseConnectionName+" exists");
		}

		// Ensure that the connection is closed when the execution finish
		if (context != null)
		{
			// Registering the connection as a closeable makes it close when the execution
			// finishes. Caching it lets the next call return it at the lookup above instead of
			// opening another.
			context.addCloseable(connection);
			context.getReuseableVariables().put(databaseConnectionName+"JDBCConnection", connection);
		}
		
		return connection;
	}		

	@GloopParameter(name="databaseConnection")
	public static Connection getDatabaseConnection(
			@GloopObjectParameter(gloopSqlConnectionParametersModel) @GloopParameter(allowNull=false) GloopModel connectionParameters, 
			@GloopParameter(defaultValue="true") boolean autoCommit, 
			GloopExecutionContext context) throws ClassNotFoundException, SQLException
	{
		// Create connection
		Class.forName((String) connectionParameters.get("driverClassName"));
		// Class.forName loads the driver class first so that DriverManager can find a driver for
		// the URL.
		Connection connection = DriverManager.getConnection(
				(String) connectionParameters.get("url"), 
				(String) connectionParameters.get("username"), 
				(String) connectionParameters.get("password"));
		// autoCommit defaults to true. With false, the caller commits through
		// commitTransaction(Connection) or rolls back through rollbackTransaction(Connection).
		connection.setAutoCommit(autoCommit);
		
		// Ensure that the connection is closed when the execution finish
		if (context != null)
		{
			// This connection is closed with the execution but not cached, so every call opens a
			// new one.
			context.addCloseable(connection);
		}
		
		return connection;
	}
	
	@GloopParameter(name="selectCursor")
	public static GloopCursor getCursorForSelectStatement(
			@GloopParameter(value="Database connection pool name", allowNull=false) String databaseConnectionName,
			@GloopParameter(value="Sql statement to execute", allowNull=false) String sqlStatement,
			@GloopParameter(value="Query parameters") GloopModel sqlParameters,
			@GloopParameter(value="Model reference to use") String modelReferenceName,
			@GloopParameter(value="Model template to use") GloopModel modelTemplate,
			@GloopParameter(defaultValue="false") boolean updateable,
			GloopExecutionContext context) throws GloopException, SQLException
	{
		// Find model template
		if (modelReferenceName != null)
		{
			// A model reference name, when given, replaces any modelTemplate that was passed in.
			modelTemplate = Gloop.resolveModel(modelReferenceName);
		}
		
		// Get the connection
		Connection connection = getDatabaseConnection(databaseConnectionName, context);

		// Resolve property parameters and separate values
		ParsedSql parsedSql = NamedParameterUtils.parseSqlStatement(sqlStatement);

		// Left empty when no parameters are given, so SQL without named parameters still prepares.
		MapSqlParameterSource parameterSource = new MapSqlParameterSource();

		// Convert parameters to a map
		if (sqlParameters != null)
		{
			// Converts the parameter model into a map keyed by property name, which is what Spring
			// matches against the :name markers.
			parameterSource = new MapSqlParameterSource(sqlParameters.getValue(Map.class));
		}

		// For example, "select * from t where id = :id" with id=5 becomes "select * from t where
		// id = ?". The next line builds the value array [5] in marker order.
		String sqlToUse = NamedParameterUtils.substituteNamedParameters(parsedSql, parameterSource);
		Object[] params = NamedParameterUtils.buildValueArray(parsedSql, parameterSource, null);
		List<SqlParameter> declaredParameters = NamedParameterUtils.buildSqlParameterList(parsedSql, parameterSource);
		// Declared parameters pair each ? with its SQL type, taken from the parameter source.
		PreparedStatementCreatorFactory pscf = new PreparedStatementCreatorFactory(sqlToUse, declaredParameters);
		
		// Asks for an updatable ResultSet, and the same flag is passed on to the cursor.
		pscf.setUpdatableResults(updateable);
		
		// Create a prepared statement
		PreparedStatementCreator preparedStatementCreator = pscf.newPreparedStatementCreator(params);
		// The statement stays open because the cursor built from it reads rows after this method
		// returns.
		PreparedStatement ps = preparedStatementCreator.createPreparedStatement(connection);

		return new ResultSetGloopCursor(ps, modelTemplate, updateable, context);
	}
	
	@GloopParameter(name="insertUpdateCursor")
	public static GloopCursor getCursorForInsertUpdateStatement(
			@GloopParameter(value="Database connection pool name", allowNull=false) String databaseConnectionName,
			@GloopParameter(value="Sql statement to execute", allowNull=false) String sqlStatement,
			GloopModel model,
			@GloopParameter(value="Batch size before being sent to the database", defaultValue="-1") int batchSize,
			GloopExecutionContext context) throws SQLException
	{
		// Get the connection
		Connection connection = getDatabaseConnection(databaseConnectionName, context);

		// The parameter source is empty, so the rewrite only turns :name markers into ? and binds
		// no values here.
		ParsedSql parsedSql = NamedParameterUtils.parseSqlStatement(sqlStatement);

		MapSqlParameterSource parameterSource = new MapSqlParameterSource(new HashMap<String, Object>());

		// Resolve property parameters and separate values
		String sqlToUse = NamedParameterUtils.substituteNamedParameters(parsedSql, parameterSource);

		// Prepare statement
		PreparedStatement ps = connection.prepareStatement(sqlToUse, Statement.RETURN_GENERATED_KEYS);
		
		// The statement is closed with the execution and not when this method returns, because the
		// batch cursor keeps writing to it.
		context.addCloseable(ps);
		
		// batchSize defaults to -1 through its annotation.
		return new JDBCBatchGloopCursor(null, ps, model, batchSize, context);
	}

	@GloopComment("This will get a result set gloop cursor pointing to any generated keys from a batch insert gloop cursor")
	@GloopParameter(name="insertedKeysCursor")
	public static GloopCursor getInsertedKeysCursor(@GloopParameter(value="Open batch insert cursor", allowNull=false) GloopCursor batchCursor, GloopExecutionContext context) throws SQLException
	{
		if (batchCursor instanceof JDBCBatchGloopCursor)
		{
			JDBCBatchGloopCursor inputCursor = (JDBCBatchGloopCursor) batchCursor;
			if (inputCursor.isStopped())
			{
				throw new SQLException("Given cursor is already closed");
			}
			// Runs the rows still pending on the statement before its generated keys are read. The
			// keys exist because the statement was prepared with RETURN_GENERATED_KEYS.
			inputCursor.executeBatch();
			
			return new ResultSetGloopCursor(inputCursor.getPs(), null, inputCursor.getPs().getGeneratedKeys(), false, context);
		}
		else
		{
			// Only a batch cursor from getCursorForInsertUpdateStatement holds the statement whose
			// keys are wanted.
			throw new SQLException("Given cursor is not of type "+JDBCBatchGloopCursor.class.getName());
		}
	}
	
	@GloopParameter(name="updateCount")
	public static int executeSql(
			@GloopParameter(value="Database connection pool name", allowNull=false) String databaseConnectionName,
			@GloopParameter(value="Sql statement to execute", allowNull=false) String sqlStatement,
			@GloopParameter(value="Query parameters") GloopModel sqlParameters,
			GloopExecutionContext context) throws SQLException
	{
		// Get the connection
		Connection connection = getDatabaseConnection(databaseConnectionName, context);

		PreparedStatement ps=null;
		
		// Resolve property parameters and separate values
		ParsedSql parsedSql = NamedParameterUtils.parseSqlStatement(sqlStatement);

		// Stays empty when sqlParameters is null or holds no value.
		Map<String, ?> parameterMap = new HashMap<>();
		
		// Convert parameters to a map
		if (sqlParameters != null && sqlParameters.getValue()!= null)
		{
			parameterMap = sqlParameters.getValue(Map.class);
		}
		
		MapSqlParameterSource parameterSource = new MapSqlParameterSource(parameterMap);

		String sqlToUse = NamedParameterUtils.substituteNamedParameters(parsedSql, parameterSource);
		Object[] params = NamedParameterUtils.buildValueArray(parsedSql, parameterSource, null);
		List<SqlParameter> declaredParameters = NamedParameterUtils.buildSqlParameterList(parsedSql, parameterSource);
		PreparedStatementCreatorFactory pscf = new PreparedStatementCreatorFactory(sqlToUse, declaredParameters);

		// Execute the SQL
		PreparedStatementCreator preparedStatementCreator = pscf.newPreparedStatementCreator(params);
		
		try
		{
			ps = preparedStatementCreator.createPreparedStatement(connection);
			// Returns the number of rows the statement changed.
			return ps.executeUpdate();
		}
		finally
		{
			// The statement is closed in finally and errors from close are dropped, so they cannot
			// hide the update count or an earlier exception. The connection stays open because the
			// execution context owns it.
			try
			{
				if (ps!=null)
				{
					ps.close();
				}
			}
			catch(Exception e){}
		}
	}

	@GloopParameter(name="firstRow")
	public static GloopModel executeSelect(
			@GloopParameter(value="Database connection pool name", allowNull=false) String databaseConnectionName,
			@GloopParameter(value="Sql statement to execute", allowNull=false) String sqlStatement,
			@GloopParameter(value="Query parameters") GloopModel sqlParameters,
			GloopExecutionContext context) throws GloopException, SQLException, IOException
	{
		// Uses no model reference or template and a read-only result.
		GloopCursor cursor = getCursorForSelectStatement(databaseConnectionName, sqlStatement, sqlParameters, null, null, false, context);
		// Moves to the first row only; any further rows are not read.
		cursor.nextRecord();
		cursor.close();
		
		GloopModel model = (GloopModel) cursor.getValue();
		// Skips the rename when the query returned no row and the value is null.
		if (model != null)
		{
			model.setName("firstRow");
		}
		// Wraps the row in a model named "output".
		GloopModel outputModel = new GloopModel("output");
		outputModel.addChild(model);
		
		return outputModel;
	}		
	
	@GloopComment("Starts a new JTA transaction with the Integrate transaction manager. " +
					"Note: This only works with running services, not services that are being debugged. " +
					"If autoCommit is true, it will try and commit after the service has finished, " +
					"even if an exception was thrown")
	public static void startTransaction(@GloopParameter(defaultValue="false") boolean autoCommit,
										@GloopParameter(value="Amount of time to wait before timing out the transaction (in seconds)", defaultValue="60") int timeout,
										GloopExecutionContext context)
	{
		// The timeout is in seconds and defaults to 60.
		TransactionFacade tx = Transactions.create(timeout);
		tx.start();

		// If autoCommit then register the commit to the execution context so that it will be invoked
		// when the execution is completed
		if (autoCommit)
		{
			// The commit runs when the execution closes its closeables. According to the
			// annotation this happens even after an exception.
			context.addCloseable(tx::commit);
		}

		// A second start on the same thread replaces the stored transaction, and later commit or
		// rollback calls act on the newer one.
		CURRENT_TX.set(tx);
	}

	@GloopParameter("The groovy SQL object")
    @GloopComment("<p>Get a groovy SQL object that is connected to a pre-defined Database connection pool in TORO Integrate.</p>\n" +
            "<p><strong>Don't forget to close your sql object when you're done with it!</strong></p>\n" +
            "<p><b>Example usage:</b></p>\n" +
            "<pre>\n" +
            "   def sql = 'my-connection-pool'.sql()\n" +
            "   println 'Your existing projects:'\n" +
            "   sql.eachRow('select * from PROJECT') { row ->\n" +
            "        println \"${row.name.padRight(10)} ($row.url)\"\n" +
            "   }\n" +
            "   sql.close()\n" +
            "</pre>")
    public static Sql sql(@GloopParameter(value = "The TORO Integrate JDBC connection pool name", allowNull = false) String poolName) throws ToroException, SQLException
    {
        // Each call takes a new connection from the pool. The caller must close the returned Sql,
        // because nothing registers it for closing.
        DataSource dataSource = MANAGER.getDataSource(poolName);
        return new Sql(dataSource.getConnection());
    }

    @SuppressWarnings("rawtypes")
    @GloopParameter("Object that the closure returns")
    @GloopComment("<p>Invokes a closure passing it a new Sql instance created from the given Integrate connection pool. The created\n" +
            "connection will be closed.</p>" +
            " <p><b>Example usage:</b></p>\n" +
            "<pre>\n" +
            "   'my-connection-pool'.sql(){ sql ->\n" +
            "       println 'Your existing projects:'\n" +
            "       sql.eachRow('select * from PROJECT') { row ->\n" +
            "           println \"${row.name.padRight(10)} ($row.url)\"\n" +
            "       }\n" +
            "   }\n" +
            "</pre>")
    public static Object sql(@GloopParameter(value = "The TORO Integrate JDBC connection pool name", allowNull = false) String poolName,
            @GloopParameter(allowNull = false) Closure closure) throws ToroException, SQLException
    {
        Sql sql = null;
        try
        {
            // If this call throws, sql stays null and the finally block skips close.
            sql = sql(poolName);
            return closure.call(sql);
        }
        finally
        {
            if (sql != null)
            {
                // Runs whether the closure returns or throws, so the pooled connection is always
                // released.
                sql.close();
            }
        }
    }

}
