package io.toro.integrate;

import io.toro.gloop.object.property.GloopModel;
import io.toro.integrate.core.esbpackage.model.ESBPackage;
import io.toro.integrate.core.util.ESBUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.commons.io.FileUtils;

/** Starts the server on an empty home folder and a free port, as {@code bin/esb} does. */
final class TestServer {

    private TestServer() {
    }

    static Path emptyHome() throws Exception {
        Path home = Paths.get(ESBUtils.getHome());
        FileUtils.deleteDirectory(home.toFile());
        return home;
    }

    static ESBServer start() throws Exception {
        System.setProperty("http.port", "0");
        return ESBServer.start();
    }

    /** @return the package, as IntegrateMethods hands it to scripts */
    static ESBPackage getPackage(String name) {
        return ((GloopModel) IntegrateMethods.getPackage(name).get("integratePackage")).getValue(ESBPackage.class);
    }

    static void write(File file, String content) throws Exception {
        Files.createDirectories(file.toPath().getParent());
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
    }
}
