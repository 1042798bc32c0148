/*
 * Boots a server whose home holds one package, ticker, and checks the endpoint lifecycle through
 * IntegrateMethods. The package has an enabled scheduler endpoint whose Groovy script appends one
 * byte to runs.txt each time it fires. The tests count runs as the byte length of that file,
 * polling it with sleeps. A second script lists the package's endpoints as name:status pairs so
 * their state can be read from inside the package. All tests share one server started once, so an
 * endpoint one test saves or leaves behind is visible to the next.
 */
package io.toro.integrate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.toro.gloop.object.property.GloopModel;
import io.toro.gloop.object.property.GloopObject;
import io.toro.integrate.core.endpoint.Endpoint;
import io.toro.integrate.core.exception.ToroRuntimeException;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class EndpointsTest {

    private static Path runs;
    private static ESBServer server;

    @BeforeAll
    static void start() throws Exception {
        // The package layout is conf/package.xml for endpoint declarations and code/ for scripts;
        // both are written before TestServer.start() so the server loads them at boot.
        Path ticker = TestServer.emptyHome().resolve("packages/ticker");
        runs = ticker.resolve("runs.txt");
        // The tick endpoint is declared enabled, so it starts with the package and begins
        // appending as soon as the server is up.
        TestServer.write(ticker.resolve("conf/package.xml").toFile(), "<esb-package id=\"ticker\"><endpoints>"
                + "<endpoint type=\"scheduler\" name=\"tick\" service=\"groovy:tick.Count\" enabled=\"true\">"
                + "<properties><schedule>repeating:1</schedule></properties></endpoint></endpoints></esb-package>");
        // Each run appends the single character x, so one run adds exactly one byte.
        TestServer.write(ticker.resolve("code/tick/Count.groovy").toFile(), "new File(esbPackage.home, 'runs.txt') << 'x'\n");
        TestServer.write(ticker.resolve("code/tick/List.groovy").toFile(),
                "withPackageEndpoints { endpoints -> endpoints.collect { it.name + ':' + it.status }.sort().join(',') }\n");
        server = TestServer.start();
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    /**
     * Returns zero before the first run, because the file only appears once the script has
     * appended to it.
     */
    private static int runs() throws Exception {
        return Files.exists(runs) ? Files.readAllBytes(runs).length : 0;
    }

    /**
     * The first sleep lets a run already in flight land. The count must then stay unchanged for
     * 1.5 seconds, which assumes an active schedule would have fired within that window.
     */
    private static void assertRunsStopped() throws Exception {
        Thread.sleep(300);
        int before = runs();
        Thread.sleep(1500);
        assertEquals(before, runs());
    }

    /**
     * Polls up to 50 times at 100 ms, so about five seconds. For example, with 3 runs and more=2
     * the loop exits once runs() reaches 5.
     */
    private static void awaitRuns(int more) throws Exception {
        int target = runs() + more;
        for (int i = 0; i < 50 && runs() < target; i++) {
            Thread.sleep(100);
        }
        assertTrue(runs() >= target, "the scheduler did not run");
    }

    private static GloopModel endpoint(String json) {
        return (GloopModel) GloopObject.fromJson(json);
    }

    @Test
    void aSchedulerEndpointRunsWhileItIsEnabledAndItsPackageStarted() throws Exception {
        awaitRuns(2);
        // Disabling the endpoint and stopping its package must both halt the schedule. Re-enabling
        // and restarting must resume it.
        IntegrateMethods.disableEndpoint("ticker", "tick");
        assertRunsStopped();
        IntegrateMethods.enableEndpoint("ticker", "tick");
        awaitRuns(1);
        IntegrateMethods.stopPackage("ticker");
        assertRunsStopped();
        IntegrateMethods.startPackage("ticker");
        awaitRuns(1);
    }

    @Test
    void endpointsAreValidatedSavedStartedStoppedAndDeleted() throws Throwable {
        // Validation rejects a scheduler with no service and one with no schedule property, before
        // anything is saved.
        assertThrows(IllegalArgumentException.class, () -> IntegrateMethods.validateEndpoint("ticker",
                endpoint("{\"type\":\"scheduler\",\"name\":\"noService\",\"properties\":{\"schedule\":\"repeating:1\"}}")));
        assertThrows(IllegalArgumentException.class, () -> IntegrateMethods.validateEndpoint("ticker",
                endpoint("{\"type\":\"scheduler\",\"name\":\"noSchedule\",\"service\":\"groovy:tick.Count\"}")));

        // The endpoint is saved with enabled false yet still lands in package.xml. Its status is
        // then driven explicitly by startEndpoint and stopEndpoint.
        IntegrateMethods.saveEndpoint("ticker", endpoint("{\"type\":\"scheduler\",\"name\":\"slow\",\"service\":"
                + "\"groovy:tick.Count\",\"enabled\":false,\"properties\":{\"schedule\":\"repeating:60\"}}"));
        assertTrue(IntegrateMethods.getPackageXml("ticker").contains("name=\"slow\""));
        IntegrateMethods.startEndpoint("ticker", "slow");
        // The listing script sorts its entries, so slow always precedes tick whatever the
        // declaration order.
        assertEquals("slow:STARTED,tick:STARTED", CoreMethods.invoke("ticker", "groovy:tick.List"));
        IntegrateMethods.stopEndpoint("ticker", "slow");
        assertEquals("slow:STOPPED,tick:STARTED", CoreMethods.invoke("ticker", "groovy:tick.List"));
        IntegrateMethods.deleteEndpoint("ticker", "slow");
        assertFalse(IntegrateMethods.getPackageXml("ticker").contains("name=\"slow\""));

        // An unknown type makes the save throw, but the endpoint is still registered with status
        // ERROR and a startup error naming the type. It is deleted afterwards so later tests see
        // only tick.
        assertThrows(ToroRuntimeException.class, () -> IntegrateMethods.saveEndpoint("ticker",
                endpoint("{\"type\":\"unknown\",\"name\":\"odd\",\"service\":\"groovy:tick.Count\"}")));
        Endpoint odd = TestServer.getPackage("ticker").getEndpoint("odd");
        assertEquals(Endpoint.Status.ERROR, odd.getStatus());
        assertTrue(TestServer.getPackage("ticker").getEndpoint("odd").getStartupError().getMessage().contains("unknown"));
        IntegrateMethods.deleteEndpoint("ticker", "odd");
        // An endpoint built without properties yields an empty list, not null, for a property it
        // lacks.
        assertTrue(io.toro.integrate.core.esbpackage.model.Endpoint.builder().type("scheduler").name("bare").build()
                .getPropertyAsList("schedule").isEmpty());
    }

    @Test
    void theCorePackageSamplesItsResourceUse() throws Exception {
        // Uses the core package, which the server provides without this test writing it. Invoking
        // the sampler's service directly with null input runs one sample without waiting for a
        // schedule.
        io.toro.integrate.core.esbpackage.model.Endpoint sampler = TestServer.getPackage("core").getEndpoint("resource-sampler");
        assertEquals(Endpoint.Status.STARTED, sampler.getStatus());
        sampler.getESBService().invoke(null);
        // The only check after the sample is that the core package's CEJI endpoint reports
        // STOPPED.
        assertEquals(Endpoint.Status.STOPPED, TestServer.getPackage("core").getEndpoint("CEJI").getStatus());
    }
}
