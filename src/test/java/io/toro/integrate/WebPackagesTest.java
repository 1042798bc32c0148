/*
 * Starts one test server whose home holds two packages and checks them over HTTP. The package
 * "shop" declares a Spring XML context and has a web folder with a static page and a JSP. The
 * package "copy" claims the same context path and does not start on its own. The tests check three
 * things: the web folder is served at the context path and is gone once the package stops; a
 * second package cannot start on a path that is taken; and a bean from the package's Spring
 * context can be invoked.
 */
package io.toro.integrate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.toro.integrate.core.exception.esbpackage.ContextPathConflictException;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class WebPackagesTest {

    /**
     * Set once in start and stopped in stop, so every test shares this server and sees the package
     * states that earlier tests leave behind.
     */
    private static ESBServer server;

    @BeforeAll
    static void start() throws Exception {
        Path packages = TestServer.emptyHome().resolve("packages");
        // The descriptor names beans.xml, written beside it in conf, as the package's Spring
        // context.
        TestServer.write(packages.resolve("shop/conf/package.xml").toFile(), "<esb-package id=\"shop\">"
                + "<spring-contexts><context-file>beans.xml</context-file></spring-contexts></esb-package>");
        // The bean is a String built from its constructor argument, so calling toUpperCase on it
        // gives the text checked in the second test; the schema declarations keep the XML in the
        // form the test name covers.
        TestServer.write(packages.resolve("shop/conf/beans.xml").toFile(), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<beans xmlns=\"http://www.springframework.org/schema/beans\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\n"
                + " xsi:schemaLocation=\"http://www.springframework.org/schema/beans http://www.springframework.org/schema/beans/spring-beans.xsd\">\n"
                + " <bean id=\"greeter\" class=\"java.lang.String\"><constructor-arg value=\"hello from spring\"/></bean>\n</beans>\n");
        TestServer.write(packages.resolve("shop/web/hello.html").toFile(), "<p>static hello</p>");
        // The page can only contain 42 if the server evaluates the JSP expression, not just copies
        // the file.
        TestServer.write(packages.resolve("shop/web/index.jsp").toFile(), "<p>six times seven is <%= 6 * 7 %></p>");
        // This claims /shop, the path where the first test reaches "shop"; with autoStart false
        // the server can boot, and the clash is only provoked when the test starts it by hand.
        TestServer.write(packages.resolve("copy/conf/package.xml").toFile(), "<esb-package id=\"copy\" context-path=\"/shop\" autoStart=\"false\"/>");
        server = TestServer.start();
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    /**
     * Builds a new client for each call and returns the whole body as a string, whatever the
     * status code.
     */
    private static HttpResponse<String> get(String path) throws Exception {
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://localhost:" + server.getPort() + path)).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void aStartedPackageServesItsWebFolderAtItsContextPath() throws Exception {
        assertEquals("<p>static hello</p>", get("/shop/hello.html").body());
        // The folder path with a trailing slash has to resolve to index.jsp; the body is the
        // assertion message, so a failure shows the page.
        HttpResponse<String> index = get("/shop/");
        assertEquals(200, index.statusCode(), index.body());
        assertTrue(index.body().contains("six times seven is 42"), index.body());
        // Starting "copy" while "shop" holds /shop must throw rather than serve both.
        assertThrows(ContextPathConflictException.class, () -> IntegrateMethods.startPackage("copy"));

        // After the stop, both the static page and the JSP answer 404, so the whole context is
        // taken down, not just a file mapping.
        IntegrateMethods.stopPackage("shop");
        assertEquals(404, get("/shop/hello.html").statusCode());
        assertEquals(404, get("/shop/").statusCode());
    }

    @Test
    void aBeanOfSpringXmlWithSchemasIsInvoked() throws Throwable {
        // The target names the bean, then the method to call on it, so the result is the bean's
        // value in upper case.
        assertEquals("HELLO FROM SPRING", CoreMethods.invoke("shop", "bean:greeter/toUpperCase"));
    }
}
