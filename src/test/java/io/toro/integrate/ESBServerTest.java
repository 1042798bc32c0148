/*
 * Starts the server in two ways and checks package life cycles. In the same JVM it checks start-up
 * on a new home, autoStart handling, package metadata and stop. As a separate process stopped by a
 * signal, it checks the shutdown order in the log.
 */
package io.toro.integrate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.toro.integrate.core.esbpackage.model.ESBPackage;
import io.toro.integrate.core.ipackage.Package;
import io.toro.integrate.core.util.Build;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;

import org.junit.jupiter.api.Test;

class ESBServerTest {

    @Test
    void startsOnAnEmptyHomeLoadsThePackagesAndStopsThem() throws Exception {
        // The home holds only two packages, one started by default and one marked not to start
        // automatically.
        Path home = TestServer.emptyHome();
        TestServer.write(home.resolve("packages/early/conf/package.xml").toFile(),
                "<esb-package id=\"early\" version=\"2.0\"/>");
        TestServer.write(home.resolve("packages/late/conf/package.xml").toFile(),
                "<esb-package id=\"late\" autoStart=\"false\"/>");

        ESBServer server = TestServer.start();
        // Starting on an empty home creates the conf directory.
        assertTrue(Files.isDirectory(home.resolve("conf")));
        assertTrue(server.getPort() > 0);
        ESBPackage core = TestServer.getPackage("core");
        ESBPackage early = TestServer.getPackage("early");
        assertEquals(Package.Status.STARTED, core.getStatus());
        assertEquals("7", Build.getNumber());
        assertEquals(Package.Status.STARTED, early.getStatus());
        assertEquals("/early", early.getContextPath());
        assertEquals("2.0", early.getVersion());
        // autoStart false leaves the package loaded but stopped.
        assertEquals(Package.Status.STOPPED, TestServer.getPackage("late").getStatus());

        server.stop();
        // The package object fetched before stop reports the new status, so stopping the server
        // stops its packages in place.
        assertEquals(Package.Status.STOPPED, early.getStatus());
    }

    @Test
    void aServerStoppedBySigtermStopsItsPackagesBeforeTheBroker() throws Exception {
        // The home sits beside the test home and is deleted first, so the child process always
        // starts from these two files alone.
        File home = new File(System.getProperty("toroesb.home"), "../stopped-home").getCanonicalFile();
        FileUtils.deleteDirectory(home);
        TestServer.write(new File(home, "packages/app/conf/package.xml"), "<esb-package id=\"app\"/>");
        TestServer.write(new File(home, "packages/app/code/app/Hi.groovy"), "'hi'\n");
        int port = TestServer.freePort();
        File log = new File(home, "server.log");
        Process process = TestServer.startProcess(home, port, log);
        String hi = "http://localhost:" + port + "/invoke/app/groovy/app.Hi";
        // The loop polls every 100 ms, at most 300 times (about 30 seconds), until a request to
        // the service gets an answer, meaning the process has started and deployed the package.
        for (int i = 0; i < 300 && TestServer.get(hi) == null; i++) {
            Thread.sleep(100);
        }
        for (int i = 0; i < 3; i++) {
            assertEquals("hi", TestServer.get(hi).body());
        }
        // Process.destroy asks the child to terminate, which on Unix-like systems is a SIGTERM, so
        // the server runs its normal shutdown path.
        process.destroy();
        assertTrue(process.waitFor(60, TimeUnit.SECONDS));
        String lines = Files.readString(log.toPath());
        int packageStopped = lines.indexOf("Package [app] is STOPPED");
        // indexOf returns -1 when text is missing, so this passes only if both lines appear and
        // the package stop comes first.
        assertTrue(packageStopped > 0 && packageStopped < lines.indexOf("is shutting down"), lines);
        // Any ERROR in the whole log, including during shutdown, fails the test.
        assertFalse(lines.contains("ERROR"), lines);
    }
}
