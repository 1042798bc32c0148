/*
 * Static helpers shared by the server tests. They wipe the server home, start the server in this
 * JVM on a free port or in a child JVM, probe a URL until something listens, fetch a package and
 * write files with their folders. Tests call emptyHome, then write their packages, then start.
 */
package io.toro.integrate;

import io.toro.gloop.object.property.GloopModel;
import io.toro.integrate.core.esbpackage.model.ESBPackage;
import io.toro.integrate.core.util.ESBUtils;

import java.io.File;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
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
        // The whole home folder is deleted and nothing is recreated; write creates the folders it
        // needs.
        Path home = Paths.get(ESBUtils.getHome());
        FileUtils.deleteDirectory(home.toFile());
        return home;
    }

    static ESBServer start() throws Exception {
        // Sets port 0 before starting; tests read the real port back through getPort.
        System.setProperty("http.port", "0");
        return ESBServer.start();
    }

    static int freePort() throws Exception {
        // The socket is closed on return, so the port is free again but not reserved: another
        // process may take it before it is used.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** Starts the server in a JVM of its own, as {@code bin/esb} does, writing its log to the file. */
    static Process startProcess(File home, int port, File log) throws Exception {
        // Uses this JDK's java and the test classpath, opens java.lang and java.net to unnamed
        // modules, passes the home with a trailing slash and merges stderr into the log file.
        return new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "--add-opens", "java.base/java.lang=ALL-UNNAMED",
                "--add-opens", "java.base/java.net=ALL-UNNAMED", "-Dtoroesb.home=" + home + "/", "-Dhttp.port=" + port,
                "-cp", System.getProperty("java.class.path"), ESBServer.class.getName())
                .redirectErrorStream(true).redirectOutput(log).start();
    }

    /** @return the reply, or null while nothing listens on the port */
    static HttpResponse<String> get(String url) throws Exception {
        try {
            // ConnectException alone maps to null, so callers can poll until the child server
            // listens; other failures still propagate.
            return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofString());
        } catch (ConnectException e) {
            return null;
        }
    }

    /** @return the package, as IntegrateMethods hands it to scripts */
    static ESBPackage getPackage(String name) {
        // Unwraps the GloopModel stored under "integratePackage" in IntegrateMethods.getPackage's
        // output.
        return ((GloopModel) IntegrateMethods.getPackage(name).get("integratePackage")).getValue(ESBPackage.class);
    }

    static void write(File file, String content) throws Exception {
        // Creates missing parent folders; Files.write truncates any existing file.
        Files.createDirectories(file.toPath().getParent());
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
    }
}
