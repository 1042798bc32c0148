package io.toro.integrate.core.database;

/**
 * A JDBC driver that the server has, by its name and its class.
 */
public record Driver(String name, String className) {
}
