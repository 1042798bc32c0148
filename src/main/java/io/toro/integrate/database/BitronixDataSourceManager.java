/*
 * Keeps a name-sorted map of PoolDataSource objects, loaded once in the constructor from the XML
 * files and changed afterwards only through saveConfig and deleteConfig. XStream reads and writes
 * the stored JDBCConnectionInfo form, and the converter turns it into the Database configuration
 * each pool is built from. The constructor finishes the Bitronix setup before any pool starts,
 * since the pools work with that transaction manager; close undoes it the other way round, pools
 * first.
 */
package io.toro.integrate.database;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.converters.reflection.PureJavaReflectionProvider;

import io.toro.common.data.Page;
import io.toro.common.data.Pageable;
import io.toro.integrate.core.database.Database;
import io.toro.integrate.core.database.Driver;
import io.toro.integrate.core.exception.ToroException;
import io.toro.integrate.core.jdbc.connection.model.JDBCConnectionInfo;
import io.toro.integrate.core.util.ESBLogger;
import io.toro.integrate.core.util.ESBUtils;

import bitronix.tm.BitronixTransactionManager;
import bitronix.tm.TransactionManagerServices;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.stream.Stream;

import org.springframework.transaction.jta.JtaTransactionManager;

/**
 * The server's connection pools, one Bitronix pool each, configured by one file a pool under
 * {@code <home>/conf/jdbc-pool/}; the pools saved enabled start with the server. It also starts
 * the JTA transaction manager (Bitronix, logs under {@code <home>/data/btm/}) and binds Spring's
 * view of it in JNDI at {@code java:comp/TransactionManager}, where {@code Transactions} finds it.
 */
@SuppressWarnings("deprecation")
public class BitronixDataSourceManager implements DataSourceManager {

    static final String TRANSACTION_MANAGER = "java:comp/TransactionManager";

    private static final ESBLogger logger = new ESBLogger(BitronixDataSourceManager.class);

    /**
     * A ConcurrentSkipListMap keeps pools in name order for getDataSources and takes no null key,
     * which is why find and containsDataSource check for null before looking up.
     */
    private final Map<String, PoolDataSource> dataSources = new ConcurrentSkipListMap<>();
    private final DatabaseConfigConverter converter = new DefaultDatabaseConfigConverter();
    private final XStream xstream = new XStream(new PureJavaReflectionProvider());
    private final BitronixTransactionManager transactionManager;

    public BitronixDataSourceManager() throws ToroException {
        // Only types under io.toro may be read from the pool files; XStream rejects any other
        // class an XML file names.
        xstream.allowTypesByWildcard(new String[] {"io.toro.**"});
        xstream.processAnnotations(JDBCConnectionInfo.class);
        Path logs = Paths.get(ESBUtils.getHome(), "data", "btm");
        try {
            // The Bitronix logs need their folder to exist; failing here stops the manager from
            // being created at all.
            Files.createDirectories(logs);
        } catch (IOException e) {
            throw new ToroException("Unable to create " + logs, e);
        }
        // The configuration is set before getTransactionManager so the manager starts with this
        // server id and these two log files.
        TransactionManagerServices.getConfiguration().setServerId("integrate")
                .setLogPart1Filename(logs.resolve("btm1.tlog").toString()).setLogPart2Filename(logs.resolve("btm2.tlog").toString());
        transactionManager = TransactionManagerServices.getTransactionManager();
        ESBUtils.bindJNDIObject(TRANSACTION_MANAGER, new JtaTransactionManager(transactionManager, transactionManager));
        // listFiles returns null when the folder is missing or unreadable, which counts as no
        // pools.
        File[] files = poolsHome().toFile().listFiles((folder, name) -> name.endsWith(".xml"));
        for (File file : files == null ? new File[0] : files) {
            JDBCConnectionInfo info = (JDBCConnectionInfo) xstream.fromXML(file);
            // The pool name comes from the file name, not the XML: orders.xml gives the pool
            // orders.
            info.setName(file.getName().substring(0, file.getName().length() - ".xml".length()));
            PoolDataSource dataSource = new PoolDataSource(converter.convert(info));
            dataSources.put(info.getName(), dataSource);
            // Only pools saved enabled start here; a start failure is logged and skipped so the
            // other pools still load, and the failed pool stays registered but stopped.
            if (info.isEnabled()) {
                try {
                    dataSource.start();
                } catch (RuntimeException e) {
                    logger.error("Unable to start connection pool [{}]: {}", info.getName(), e.getMessage());
                }
            }
        }
    }

    private static Path poolsHome() {
        return Paths.get(ESBUtils.getHome(), "conf", "jdbc-pool");
    }

    private PoolDataSource find(String name) {
        PoolDataSource dataSource = name == null ? null : dataSources.get(name);
        if (dataSource == null) {
            throw new DataSourceException("No connection pool called " + name + " exists");
        }
        return dataSource;
    }

    @Override
    public DataSource getDataSource(String databaseName) {
        return find(databaseName);
    }

    @Override
    public void saveConfig(Database config) {
        // The configuration is turned into its stored form and the file it names through getHome
        // is written before any pool changes, so a failed write leaves the running pool as it was.
        JDBCConnectionInfo info = converter.reverse().convert(config);
        Path file = Paths.get(info.getHome());
        try {
            Files.createDirectories(file.getParent());
            try (Writer writer = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
                xstream.toXML(info, writer);
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Unable to save connection pool " + config.getName(), e);
        }
        // The new pool replaces the old one in the map before the old one stops, so a lookup never
        // finds the name missing; the new pool starts out stopped and is started only when the
        // configuration is enabled.
        PoolDataSource previous = dataSources.put(config.getName(), new PoolDataSource(config));
        if (previous != null) {
            previous.stop();
        }
        if (config.isEnabled()) {
            startDataSource(config.getName());
        }
    }

    @Override
    public boolean deleteConfig(String name) {
        PoolDataSource removed = dataSources.remove(name);
        if (removed != null) {
            removed.stop();
        }
        try {
            // Returns true when either the file or a registered pool existed, so a pool known only
            // on disk or only in memory still counts as deleted.
            return Files.deleteIfExists(poolsHome().resolve(name + ".xml")) || removed != null;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public void testConfig(Database config) throws SQLException {
        try {
            // Loading the class by name fails early with a clear message when the driver is not on
            // the classpath.
            Class.forName(config.getDriverClassName());
        } catch (ClassNotFoundException e) {
            throw new SQLException("No driver " + config.getDriverClassName(), e);
        }
        // The test opens one direct connection through DriverManager, outside any pool, with
        // ${toroesb.home} in the URL already replaced; try-with-resources closes it whatever
        // happens.
        try (Connection connection = DriverManager.getConnection(PoolDataSource.url(config), config.getUsername(), config.getPassword())) {
            if (config.getTestQuery() != null && !config.getTestQuery().isEmpty()) {
                try (Statement statement = connection.createStatement()) {
                    statement.execute(config.getTestQuery());
                }
            } else if (!connection.isValid(5)) {
                throw new SQLException("The connection to " + config.getUrl() + " is not valid");
            }
        }
    }

    @Override
    public boolean containsDataSource(String name) {
        return name != null && dataSources.containsKey(name);
    }

    @Override
    public void startDataSource(String name) {
        find(name).start();
    }

    @Override
    public void stopDataSource(String name) {
        find(name).stop();
    }

    @Override
    public List<DataSource> getDataSources() {
        return new ArrayList<>(dataSources.values());
    }

    @Override
    public Page<DataSource> getDataSources(Pageable pageable) {
        throw new UnsupportedOperationException("Pages of connection pools are not served; use getDataSources()");
    }

    @Override
    public List<Driver> getDrivers() {
        List<Driver> drivers = new ArrayList<>();
        // ServiceLoader.stream lists the providers declared for java.sql.Driver by their class,
        // without creating an instance of each.
        try (Stream<ServiceLoader.Provider<java.sql.Driver>> found = ServiceLoader.load(java.sql.Driver.class).stream()) {
            found.forEach(provider -> drivers.add(new Driver(provider.type().getSimpleName(), provider.type().getName())));
        }
        return drivers;
    }

    @Override
    public void close() throws ToroException {
        // Pools stop before the transaction manager shuts down, so no pool is still open when the
        // manager it uses goes away.
        dataSources.values().forEach(PoolDataSource::stop);
        transactionManager.shutdown();
        ESBUtils.unbindJNDIObject(TRANSACTION_MANAGER);
    }
}
