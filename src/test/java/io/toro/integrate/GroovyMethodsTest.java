/*
 * Tests GroovyMethods around a current package that the package-property calls act on. setPackage
 * sets it, and removePackage after each test clears it. withPackage runs a closure on a new thread
 * with the package set there, while the calling thread stays without one. One server is shared;
 * its conf/integrate.properties provides a server-wide property, and the shop package is added
 * through the API.
 */
package io.toro.integrate;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import groovy.lang.Closure;
import groovy.lang.GroovyShell;

import io.toro.integrate.core.esbpackage.model.ESBPackage;
import io.toro.integrate.core.exception.ToroException;
import io.toro.integrate.core.exception.esbpackage.PackageNotFoundException;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class GroovyMethodsTest {

    private static Path home;
    private static ESBServer server;

    @BeforeAll
    static void start() throws Exception {
        home = TestServer.emptyHome();
        // Written before start so getIntegrateProperty can read it from the server's
        // configuration.
        TestServer.write(home.resolve("conf/integrate.properties").toFile(), "greeting.server=hello from the server\n");
        server = TestServer.start();
        IntegrateMethods.addPackage("shop", null, null);
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    @AfterEach
    void removePackage() {
        GroovyMethods.removePackage();
    }

    @Test
    void packagePropertiesAreSavedInThePackageAndReadBack() throws Exception {
        // With no current package, property reads throw ToroException. Naming an unknown package
        // throws PackageNotFoundException.
        assertThrows(ToroException.class, () -> GroovyMethods.getPackageProperty("currency"));
        assertThrows(PackageNotFoundException.class, () -> GroovyMethods.setPackage("missing"));
        GroovyMethods.setPackage("shop");
        assertEquals("shop", GroovyMethods.getPackage().getName());

        GroovyMethods.savePackageProperty("currency", "EUR");
        GroovyMethods.savePackagePropertyComment("currency", "Prices are in this currency");
        GroovyMethods.savePackageProperty("regions", "north, south");
        GroovyMethods.savePackageProperty("obsolete", "x");
        // removePackageProperty returns the removed value, and later reads fall back to the given
        // default.
        assertEquals("x", GroovyMethods.removePackageProperty("obsolete"));

        assertEquals("EUR", GroovyMethods.getPackageProperty("currency"));
        assertEquals("none", GroovyMethods.getPackageProperty("obsolete", "none"));
        assertEquals("Prices are in this currency", GroovyMethods.getPackagePropertyComment("currency"));
        // The value is split on commas with the surrounding spaces trimmed, so "north, south"
        // gives north and south.
        assertArrayEquals(new String[] {"north", "south"}, GroovyMethods.getPackagePropertyArray("regions"));
        assertEquals("hello from the server", GroovyMethods.getIntegrateProperty("greeting.server"));

        // Reads the file directly to prove saves reach disk under
        // conf/properties/package.properties, and that the removed key is gone there too.
        Properties saved = new Properties();
        try (InputStream in = Files.newInputStream(home.resolve("packages/shop/conf/properties/package.properties"))) {
            saved.load(in);
        }
        assertEquals("EUR", saved.getProperty("currency"));
        assertNull(saved.getProperty("obsolete"));
    }

    @Test
    void withPackageRunsTheClosureInANewThreadWithThePackage() throws Exception {
        ESBPackage shop = TestServer.getPackage("shop");
        AtomicReference<ESBPackage> seen = new AtomicReference<>();
        GroovyShell shell = new GroovyShell();
        shell.setVariable("seen", seen);
        Closure<?> closure = (Closure<?>) shell.evaluate("return { seen.set(io.toro.integrate.GroovyMethods.getPackage()) }");

        // The join waits for the thread, so seen is filled. The closure saw shop while this
        // thread's current package stayed null.
        GroovyMethods.withPackage("shop", closure).join();
        assertSame(shop, seen.get());
        assertNull(GroovyMethods.getPackage());
        GroovyMethods.setPackage(shop);
        assertSame(shop, GroovyMethods.getPackage());
    }

    @Test
    void compiledGroovyClassesLoadThroughThePackageAndUseTheOneLiners() throws Exception {
        IntegrateMethods.addPackage("greeter", null, null);
        // The class uses one-liners on String and double. 'greeting'.savePackageProperty('hi')
        // stores hi under greeting, getPackageProperty reads it back, and 1.5d.format('0.00')
        // gives 1.50, so greet returns "hi 1.50".
        TestServer.write(home.resolve("packages/greeter/code/demo/Greeter.groovy").toFile(),
                "package demo\n"
                        + "class Greeter {\n"
                        + "    static String greet() { 'greeting'.savePackageProperty('hi'); "
                        + "'greeting'.getPackageProperty() + ' ' + 1.5d.format('0.00') }\n"
                        + "}\n");
        // Compiling writes the class file under classes/, mirroring the source path.
        IntegrateMethods.compilePackage("greeter");
        assertEquals(true, Files.exists(home.resolve("packages/greeter/classes/demo/Greeter.class")));

        ESBPackage greeter = TestServer.getPackage("greeter");
        Class<?> type = greeter.getClassLoader().loadClass("demo.Greeter");
        // The one-liners inside greet act on the current package, so it is set before the
        // reflective call.
        GroovyMethods.setPackage(greeter);
        assertEquals("hi 1.50", type.getMethod("greet").invoke(null));
    }
}
