/*
 * Exercises the flux engine through FluxMethods with a package, orders, holding two flux
 * definitions. Approval waits in received for an approve event, then moves to approved and
 * continues on its own to shipped. Broken starts at a state whose next names a state that does not
 * exist. The Step script returns "done with" plus the item and an optional note, so each state's
 * output records its input. Fluxes are started from a Groovy script so they run with the package;
 * tests that call FluxMethods directly set the package first, and clear() removes it after every
 * test.
 */
package io.toro.integrate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.toro.fluxengine.exception.FluxNotFoundException;
import io.toro.fluxengine.model.FluxContext;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class FluxMethodsTest {

    private static ESBServer server;

    @BeforeAll
    static void start() throws Exception {
        Path orders = TestServer.emptyHome().resolve("packages/orders");
        TestServer.write(orders.resolve("conf/package.xml").toFile(), "<esb-package id=\"orders\"/>");
        TestServer.write(orders.resolve("code/orders/Approval.flux").toFile(), "{\"start\": \"received\", \"states\": {"
                + "\"received\": {\"service\": \"groovy:orders.Step\", \"on\": {\"approve\": \"approved\"}},"
                + "\"approved\": {\"service\": \"groovy:orders.Step\", \"next\": \"shipped\"},"
                + "\"shipped\": {\"service\": \"groovy:orders.Step\"}}}");
        TestServer.write(orders.resolve("code/orders/Broken.flux").toFile(), "{\"start\": \"a\", \"states\": {\"a\": {\"next\": \"missing\"}}}");
        // The binding.hasVariable check guards note, which exists only when an event supplies it.
        // So the first output is "done with book" with no trailing space.
        TestServer.write(orders.resolve("code/orders/Step.groovy").toFile(), "\"done with $item${binding.hasVariable('note') ? ' ' + note : ''}\"\n");
        // Yields the new flux id; tags arrives as a List and is turned into a Set.
        TestServer.write(orders.resolve("code/orders/Start.groovy").toFile(), "'orders.Approval'.fluxExecute([item: item], tags as Set)\n");
        server = TestServer.start();
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    @AfterEach
    void clear() {
        GroovyMethods.removePackage();
    }

    /**
     * Starts one Approval flux with the given item and tags. The cast to Long relies on
     * Start.groovy returning fluxExecute's result.
     */
    private static Long start(String item, String... tags) throws Throwable {
        return (Long) CoreMethods.invoke("orders", "groovy:orders.Start", new HashMap<>(Map.of("item", item, "tags", List.of(tags))));
    }

    @Test
    void aFluxStartsWithItsInputAndWaitsForItsEvent() throws Throwable {
        Long id = start("book", "shop");
        FluxContext context = FluxMethods.fluxGetContext(id);
        assertEquals("received", context.getState());
        assertEquals(FluxContext.Status.WAITING, context.getStatus());
        // The received state's service has already run at start, so its output exists while the
        // flux waits for its event.
        assertEquals("done with book", FluxMethods.fluxGetStateContext(id, "received").getOutput().toString());
        assertTrue(JsonMethods.gloopObjectToJsonString(FluxMethods.getContext(id)).contains("\"output\":\"done with book\""),
                JsonMethods.gloopObjectToJsonString(FluxMethods.getContext(id)));
    }

    @Test
    void eventsMoveFluxesToTheirLastStatePastAFluxThatFailed() throws Throwable {
        GroovyMethods.setPackage("orders");
        // Broken is started first; the final assertion then shows it FAILED while the other fluxes
        // still advanced.
        Long broken = FluxMethods.fluxExecute("orders.Broken");
        Long one = start("pen", "shop");
        Long two = start("ink", "shop", "vip");
        // The event data supplies note to the approved state's script, giving "done with pen ok".
        assertEquals("approved", FluxMethods.fluxSendEvent(one, "approve", Map.<String, Object>of("note", "ok")));
        assertEquals("done with pen ok", FluxMethods.fluxGetStateContext(one, "approved").getOutput().toString());
        // Sending by tag reaches only fluxes carrying vip, so only two moves. getTransitioned
        // lists the ids that changed state.
        assertEquals(List.of(two), FluxMethods.fluxSendEvent("approve", Set.of("vip")).getTransitioned());
        // Going from approved to shipped needs no event and happens asynchronously, so this polls
        // for up to five seconds until ENDED.
        for (int i = 0; i < 50 && FluxMethods.fluxGetContext(one).getStatus() != FluxContext.Status.ENDED; i++) {
            Thread.sleep(100);
        }
        assertEquals("shipped", FluxMethods.fluxGetContext(one).getState());
        assertEquals(FluxContext.Status.ENDED, FluxMethods.fluxGetContext(one).getStatus());
        assertThrows(IllegalStateException.class, () -> FluxMethods.fluxSendEvent(one, "approve"));
        assertEquals(FluxContext.Status.FAILED, FluxMethods.fluxGetContext(broken).getStatus());
    }

    @Test
    void contextsAreFoundTaggedAndTerminated() throws Throwable {
        Long id = start("cup", "kitchen");
        assertTrue(FluxMethods.fluxGetContexts("orders.Approval").stream().anyMatch(context -> context.getId().equals(id)));
        FluxMethods.fluxAddTags(id, "urgent");
        // Only this flux carries both kitchen and urgent, so the two-tag query returns just its
        // id.
        assertEquals(List.of(id), FluxMethods.fluxGetContexts(new String[] {"kitchen", "urgent"}).stream().map(FluxContext::getId).collect(Collectors.toList()));
        assertEquals(List.of(id), FluxMethods.fluxGetContexts("orders.Approval", new String[] {"urgent"}).stream()
                .map(FluxContext::getId).collect(Collectors.toList()));
        FluxMethods.fluxRemoveTags(id, "urgent");
        assertFalse(FluxMethods.fluxGetContext(id).getTags().contains("urgent"));
        FluxMethods.fluxTerminate(id);
        // After termination the context is gone: lookup returns null and adding tags throws
        // FluxNotFoundException.
        assertNull(FluxMethods.fluxGetContext(id));
        assertThrows(FluxNotFoundException.class, () -> FluxMethods.fluxAddTags(id, "late"));

        GroovyMethods.setPackage("orders");
        // The flux name is looked up with the package set. Orders has no Missing.flux, so
        // fluxExecute throws IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> FluxMethods.fluxExecute("orders.Missing"));
    }
}
