/*
 * Checks JDBC pool management and the server's own database on one server started from an empty
 * home. The pool test saves an in-memory H2 pool and checks that it is written to disk, listed,
 * connectable, and that it follows stop, start, disable and enable. It then tests pool models
 * without saving them, reads the system pool reports and deletes the saved pool. Finally it stops
 * the server and builds a new BitronixDataSourceManager to see which pools remain. The entity test
 * is ordered first because the pool test stops the shared server.
 */
package io.toro.integrate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.toro.gloop.object.property.GloopModel;
import io.toro.gloop.object.property.GloopObject;
import io.toro.integrate.core.database.Database;
import io.toro.integrate.core.permissions.model.UserGroup;
import io.toro.integrate.database.BitronixDataSourceManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.List;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The pools test ends with a restart of the server, so it runs last. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class JDBCConnectionPoolMethodsTest {

    private static Path home;
    private static ESBServer server;

    @BeforeAll
    static void start() throws Exception {
        home = TestServer.emptyHome();
        server = TestServer.start();
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    /**
     * Builds a pool model as JSON for the H2 driver with the given name and URL.
     */
    private static GloopModel pool(String name, String url) {
        return (GloopModel) GloopObject.fromJson("{\"name\":\"" + name + "\",\"driverClassName\":\"org.h2.Driver\",\"url\":\""
                + url + "\",\"username\":\"sa\",\"password\":\"\"}");
    }

    /**
     * getConnectionPoolInfo wraps the pool's Database value under the connectionPoolInfo key.
     */
    private static Database info(String name) {
        return ((GloopModel) JDBCConnectionPoolMethods.getConnectionPoolInfo(name).get("connectionPoolInfo")).getValue(Database.class);
    }

    /**
     * Opens a fresh connection from the dataSourceManager bean and reports whether it proves valid
     * within 5 seconds. An SQLException, such as one from a stopped pool, counts as not
     * connecting, while other exceptions propagate.
     */
    private static boolean connects(String name) throws Exception {
        try (java.sql.Connection connection = CoreMethods.<io.toro.integrate.database.DataSourceManager>bean("dataSourceManager")
                .getDataSource(name).getConnection()) {
            return connection.isValid(5);
        } catch (SQLException e) {
            return false;
        }
    }

    @Test
    @Order(2)
    void poolsAreSavedManagedAndKeptAcrossARestart() throws Exception {
        // DB_CLOSE_DELAY=-1 keeps the in-memory H2 database alive after its last connection
        // closes, so stopping and restarting the pool reaches the same database.
        JDBCConnectionPoolMethods.savePool(pool("orders", "jdbc:h2:mem:orders;DB_CLOSE_DELAY=-1"));
        assertTrue(Files.exists(home.resolve("conf/jdbc-pool/orders.xml")));
        assertTrue(JDBCConnectionPoolMethods.containsConnectionWithName("orders"));
        assertEquals("jdbc:h2:mem:orders;DB_CLOSE_DELAY=-1", info("orders").getUrl());
        @SuppressWarnings("unchecked")
        List<String> names = ((List<GloopModel>) ((GloopModel) JDBCConnectionPoolMethods.getConnectionPoolInfos()
                .get("connectionPoolInfos")).getValue()).stream().map(model -> model.getValue(Database.class).getName())
                .collect(Collectors.toList());
        // The list of names is the failure message, so a missing pool shows what was listed
        // instead.
        assertTrue(names.contains("orders"), names.toString());
        assertTrue(connects("orders"));

        JDBCConnectionPoolMethods.stopPool("orders");
        assertFalse(connects("orders"));
        JDBCConnectionPoolMethods.startPool("orders");
        assertTrue(connects("orders"));
        JDBCConnectionPoolMethods.disablePool("orders");
        assertFalse(info("orders").isEnabled());
        JDBCConnectionPoolMethods.enablePool("orders");
        assertTrue(info("orders").isEnabled() && connects("orders"));

        // testConnection tries a pool model without registering it. An unknown H2 URL kind makes
        // it throw an SQLException whose message includes that part of the URL.
        JDBCConnectionPoolMethods.testConnection(pool("probe", "jdbc:h2:mem:probe"));
        SQLException bad = assertThrows(SQLException.class, () -> JDBCConnectionPoolMethods.testConnection(pool("probe", "jdbc:h2:nowhere:x")));
        assertTrue(bad.getMessage().contains("nowhere"), bad.getMessage());
        assertTrue(JDBCConnectionPoolMethods.supportsDriver(org.h2.Driver.class));

        // reports is a system pool on the HSQLDB driver, not one saved by this test.
        Database reports = ((GloopModel) JDBCConnectionPoolMethods.getSystemConnectionPoolInfo("reports").get("connectionPoolInfo"))
                .getValue(Database.class);
        assertEquals("org.hsqldb.jdbc.JDBCDriver", reports.getDriverClassName());
        assertTrue(connects("reports"));
        JDBCConnectionPoolMethods.deletePool("orders");
        assertFalse(JDBCConnectionPoolMethods.containsConnectionWithName("orders"));

        // A manager built after the server stops still has reports but not the deleted orders; it
        // is closed before the test ends.
        server.stop();
        BitronixDataSourceManager restarted = new BitronixDataSourceManager();
        assertTrue(restarted.containsDataSource("reports") && !restarted.containsDataSource("orders"));
        restarted.close();
    }

    @Test
    @Order(1)
    void theProgramsOwnDatabaseHoldsItsEntities() throws Exception {
        EntityManagerFactory factory = CoreMethods.bean("entityManagerFactory");
        // The persistence unit is expected to map exactly 10 entity classes; adding or removing an
        // entity changes this count.
        assertEquals(10, factory.getMetamodel().getEntities().size());
        EntityManager manager = factory.createEntityManager();
        manager.getTransaction().begin();
        manager.persist(new UserGroup("staff"));
        manager.getTransaction().commit();
        // Clearing detaches the persisted group, so find reads it back from the database rather
        // than returning the cached instance.
        manager.clear();
        assertEquals("staff", manager.find(UserGroup.class, "staff").getName());
        manager.close();
    }
}
