package io.toro.integrate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.toro.integrate.core.esbpackage.model.ESBPackage;
import io.toro.integrate.core.ipackage.Package;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class ESBServerTest {

    @Test
    void startsOnAnEmptyHomeLoadsThePackagesAndStopsThem() throws Exception {
        Path home = TestServer.emptyHome();
        TestServer.write(home.resolve("packages/early/conf/package.xml").toFile(),
                "<esb-package id=\"early\" version=\"2.0\"/>");
        TestServer.write(home.resolve("packages/late/conf/package.xml").toFile(),
                "<esb-package id=\"late\" autoStart=\"false\"/>");

        ESBServer server = TestServer.start();
        assertTrue(Files.isDirectory(home.resolve("conf")));
        assertTrue(server.getPort() > 0);
        ESBPackage core = TestServer.getPackage("core");
        ESBPackage early = TestServer.getPackage("early");
        assertEquals(Package.Status.STARTED, core.getStatus());
        assertEquals(Package.Status.STARTED, early.getStatus());
        assertEquals("/early", early.getContextPath());
        assertEquals("2.0", early.getVersion());
        assertEquals(Package.Status.STOPPED, TestServer.getPackage("late").getStatus());

        server.stop();
        assertEquals(Package.Status.STOPPED, early.getStatus());
    }
}
