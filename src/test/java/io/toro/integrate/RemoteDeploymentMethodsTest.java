/*
 * Deploys the app package from the test server to a second server in its own process, then checks
 * over HTTP that the package runs there. start writes app and starts the local server. It then
 * wipes the remote home, registers the remote URL under the name staging through a system
 * property, launches the remote server and waits until it answers. The Deploy script takes the
 * target either as a URL or as a remote server name, and passes the properties and replace flags
 * through.
 */
package io.toro.integrate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.toro.integrate.core.exception.ToroException;

import java.io.File;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Deploys from this server to a second one, started as {@code bin/esb} starts it, in its own JVM. */
class RemoteDeploymentMethodsTest {

    private static ESBServer server;
    private static Process target;
    private static String targetUrl;

    @BeforeAll
    static void start() throws Exception {
        Path app = TestServer.emptyHome().resolve("packages/app");
        TestServer.write(app.resolve("conf/package.xml").toFile(), "<esb-package id=\"app\"/>");
        TestServer.write(app.resolve("conf/properties/package.properties").toFile(), "greeting=Hello\n");
        // Falls back to Hi when the package property is missing, so the greeting shows whether
        // package.properties was deployed too.
        TestServer.write(app.resolve("code/app/Greet.groovy").toFile(), "('greeting'.getPackageProperty() ?: 'Hi') + ' ' + 'groovy:app.Name'.invoke()\n");
        TestServer.write(app.resolve("code/app/Name.groovy").toFile(), "'there'\n");
        TestServer.write(app.resolve("code/app/Deploy.groovy").toFile(), "import io.toro.gloop.object.property.GloopObject\n"
                + "def credentials = GloopObject.fromJson('{\"type\":\"basic\",\"basic\":{\"username\":\"ann\",\"password\":\"pw\"}}')\n"
                + "(to.startsWith('http') ? new URI(to) : to).deployPackage(name, credentials, true, properties as boolean, replace as boolean)\n'done'\n");
        server = TestServer.start();

        // The remote home sits next to this server's home and is deleted first, so every run
        // deploys onto an empty server.
        File targetHome = new File(System.getProperty("toroesb.home"), "../remote-home").getCanonicalFile();
        FileUtils.deleteDirectory(targetHome);
        int port = TestServer.freePort();
        targetUrl = "http://localhost:" + port;
        System.setProperty("remote.server.staging.url", targetUrl);
        target = TestServer.startProcess(targetHome, port, new File(targetHome.getParentFile(), "remote-server.log"));
        // Waits up to 300 × 100 ms, stopping once get returns a response instead of null.
        for (int i = 0; i < 300 && get("/invoke/core/groovy/none") == null; i++) {
            Thread.sleep(100);
        }
    }

    @AfterAll
    static void stop() {
        server.stop();
        target.destroy();
    }

    private static HttpResponse<String> get(String path) throws Exception {
        return TestServer.get(targetUrl + path);
    }

    private static Object deploy(String to, String name, boolean properties, boolean replace) throws Throwable {
        return CoreMethods.invoke("app", "groovy:app.Deploy",
                new HashMap<>(Map.of("to", to, "name", name, "properties", properties, "replace", replace)));
    }

    @Test
    void aPackageIsDeployedStartedAndServedOnTheOtherServer() throws Throwable {
        // The first deploy goes by URL without properties, so the greeting uses the fallback: Hi
        // there.
        deploy(targetUrl, "app", false, false);
        HttpResponse<String> greeting = get("/invoke/app/groovy/app.Greet");
        assertEquals(200, greeting.statusCode(), greeting.body());
        assertEquals("Hi there", greeting.body());

        // Deploying again by the name staging, with properties and replace, gives Hello there.
        deploy("staging", "app", true, true);
        assertEquals("Hello there", get("/invoke/app/groovy/app.Greet").body());

        // Without replace, deploying over an existing package is refused, and the error carries
        // the remote's 409 status. Unknown server and package names fail with their own messages.
        ToroException again = assertThrows(ToroException.class, () -> deploy("staging", "app", true, false));
        assertTrue(again.getMessage().contains("409"), again.getMessage());
        assertTrue(assertThrows(ToroException.class, () -> deploy("nowhere", "app", true, false)).getMessage()
                .contains("No Remote server found with name nowhere"));
        assertTrue(assertThrows(ToroException.class, () -> deploy("staging", "missing", true, false)).getMessage()
                .contains("No package found with name missing"));
    }
}
