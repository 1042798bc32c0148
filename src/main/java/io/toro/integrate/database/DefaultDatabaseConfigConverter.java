/*
 * Copies every field of a pool one to one between JDBCConnectionInfo and Database, forward when
 * the server loads a file and backward when saveConfig writes one. A field copied in one direction
 * but not the other would be lost on the next save and reload.
 */
package io.toro.integrate.database;

import io.toro.integrate.core.database.Database;
import io.toro.integrate.core.jdbc.connection.model.JDBCConnectionInfo;

/**
 * Converts between a pool's stored form ({@code conf/jdbc-pool/<name>.xml}) and its configuration.
 */
public class DefaultDatabaseConfigConverter extends DatabaseConfigConverter {

    @Override
    protected Database doForward(JDBCConnectionInfo info) {
        // The builder sets the fields it takes; xa, pool sizes, test query and isolation level are
        // set afterwards through setters.
        Database database = Database.builder().name(info.getName()).driverClassName(info.getDriverClass()).url(info.getUrl())
                .username(info.getUserName()).password(info.getPassword()).enabled(info.isEnabled())
                .allowLocalTransactions(info.isAllowLocalTransactions()).enableJdbc4ConnectionTest(info.isEnableJdbc4ConnectionTest())
                .build();
        database.setXa(info.isXa());
        database.setMinPoolSize(info.getMinPoolSize());
        database.setMaxPoolSize(info.getMaxPoolSize());
        database.setTestQuery(info.getTestQuery());
        database.setIsolationLevel(info.getIsolationLevel());
        return database;
    }

    @Override
    protected JDBCConnectionInfo doBackward(Database database) {
        JDBCConnectionInfo info = new JDBCConnectionInfo();
        // The name is written too, though on load the manager replaces it with the file's name.
        info.setName(database.getName());
        info.setDriverClass(database.getDriverClassName());
        info.setUrl(database.getUrl());
        info.setUserName(database.getUsername());
        info.setPassword(database.getPassword());
        info.setEnabled(database.isEnabled());
        info.setXa(database.isXa());
        info.setAllowLocalTransactions(database.isAllowLocalTransactions());
        info.setEnableJdbc4ConnectionTest(database.isEnableJdbc4ConnectionTest());
        info.setMinPoolSize(database.getMinPoolSize());
        info.setMaxPoolSize(database.getMaxPoolSize());
        info.setTestQuery(database.getTestQuery());
        info.setIsolationLevel(database.getIsolationLevel());
        return info;
    }
}
