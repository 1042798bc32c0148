/*
 * Writes a package shop whose Track script records three documents together with a state, a log,
 * properties, a relationship and an exception. It runs the script once before all tests and waits
 * until d3 reaches its Error state. @Order fixes the order of the tests because the second one
 * deletes d3, while the first counts three Invoice documents. Reads that may come before the queue
 * has been processed go through awaitDocument.
 */
package io.toro.integrate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.toro.gloop.object.property.GloopModel;
import io.toro.integrate.core.solr.model.search.SearchResult;
import io.toro.integrate.tracker.model.Document;
import io.toro.integrate.tracker.model.DocumentLog;
import io.toro.integrate.tracker.model.DocumentState;
import io.toro.integrate.tracker.model.DocumentStateContent;
import io.toro.integrate.tracker.model.jms.AddDocumentMessage;
import io.toro.integrate.tracker.model.search.SearchDocument;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Tracking goes through the tracker's queue to the database and the index, so the reads wait for it. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class TrackerMethodsTest {

    /**
     * Started once and shared by all ordered tests.
     */
    private static ESBServer server;

    @BeforeAll
    static void start() throws Throwable {
        Path shop = TestServer.emptyHome().resolve("packages/shop");
        TestServer.write(shop.resolve("conf/package.xml").toFile(), "<esb-package id=\"shop\"/>");
        // Traced: d1, d2 and d3 get external ids ext-d1 and so on, sender acme0, acme1 or acme2 by
        // index, state Received and content "order of dN for widgets", so a search for "widgets"
        // finds all three. d1 gains the state Approved with content "approved by bob", a log, the
        // property region=north and the child d2. d2 gets priority=high through a one-element
        // array model. d3 records an exception.
        TestServer.write(shop.resolve("code/shop/Track.groovy").toFile(), String.join("\n",
                "import io.toro.gloop.object.property.GloopModel",
                "['d1', 'd2', 'd3'].eachWithIndex { id, i -> id.addDocument('ext-' + id, 'Invoice', 'acme' + i, 'shop', 'Received',",
                "    ('order of ' + id + ' for widgets').bytes, id + '.txt', true) }",
                "'d1'.addDocumentState('Approved', 'approval.txt', 'approved by bob', true)",
                "'d1'.addDocumentLog('checked the totals')",
                "'d1'.addDocumentProperty('region', 'north')",
                "def priority = new GloopModel('property', true)",
                "[internalId: 'd2', propertyName: 'priority', propertyValue: 'high'].each { priority.put(it.key, it.value) }",
                "def properties = new GloopModel('documentProperties'); properties.setArray(true); properties.setValue([priority])",
                "properties.addDocumentProperties()",
                "'d1'.addDocumentRelationship('d2')",
                "'d3'.addDocumentException(new IllegalStateException('broken widget'))", ""));
        server = TestServer.start();
        // Invoked only after the server is up, since the script needs the tracker.
        CoreMethods.invoke("shop", "groovy:shop.Track", new HashMap<>());
        // Waiting on d3 does not cover d2's property, so the first test waits for that separately.
        awaitDocument("d3", document -> "Error".equals(document.getStateName()));
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    /**
     * Polls up to 100 times with a 100 ms sleep before each read, about 10 seconds. It returns the
     * last read even if it is still null or not ready, so the caller's assertion fails instead of
     * this method.
     */
    private static Document awaitDocument(String id, Predicate<Document> ready) throws InterruptedException {
        Document document = null;
        for (int i = 0; i < 100 && (document == null || !ready.test(document)); i++) {
            Thread.sleep(100);
            document = TrackerMethods.getDocument(id);
        }
        return document;
    }

    private static List<String> found(SearchResult<SearchDocument> result) {
        // Sorted by internal id so comparisons do not depend on the order of hits.
        return result.getResults().stream().map(SearchDocument::getInternalId).sorted().collect(Collectors.toList());
    }

    @SuppressWarnings("unchecked")
    private static SearchResult<SearchDocument> search(String query, String[] senders, String[] states, Date from, int pageSize)
            throws Exception {
        // Positional arguments: the query, the states and senders filters, the from date, and the
        // page size with page 1; every other filter is null. The result is unwrapped from
        // "searchResult".
        return (SearchResult<SearchDocument>) ((GloopModel) TrackerMethods.searchTracker(query, null, null, states, senders, null,
                from, null, null, null, null, null, pageSize, 1).get("searchResult")).getValue();
    }

    @Test
    @Order(1)
    void trackedDocumentsReachTheDatabaseThroughTheQueue() throws Exception {
        Document first = TrackerMethods.getDocument("d1");
        assertEquals("Approved", first.getStateName());
        // Both states are kept in the history, while the document's current state is the last one
        // added.
        assertEquals(List.of("Approved", "Received"), first.getStates().stream().map(DocumentState::getStateName).sorted()
                .collect(Collectors.toList()));
        assertEquals(List.of("checked the totals"), first.getLogMessages().stream().map(DocumentLog::getLogMessage).collect(Collectors.toList()));
        assertTrue(first.getProperties().stream().anyMatch(property -> property.getPropertyValue().equals("north")));
        assertTrue(first.getChildDocuments().stream().anyMatch(relationship -> relationship.getChildDocument().equals("d2")));
        // Polls for d2's property because it comes from a separate call.
        assertTrue(awaitDocument("d2", document -> !document.getProperties().isEmpty()).getProperties().stream()
                .anyMatch(property -> property.getPropertyValue().equals("high")));
        assertEquals(3, TrackerMethods.getDocumentsFromDocType("Invoice").size());
        assertEquals("Invoice", TrackerMethods.getDocumentType("Invoice").getDocTypeName());
    }

    @Test
    @Order(2)
    void trackedDocumentsAreReadAndSearched() throws Exception {
        DocumentState approved = TrackerMethods.getDocument("d1").getStates().stream()
                .filter(state -> state.getStateName().equals("Approved")).findFirst().get();
        assertEquals("Approved", TrackerMethods.getDocumentState(approved.getDocumentStateId()).getStateName());
        DocumentStateContent content = (DocumentStateContent) ((GloopModel) TrackerMethods.getTrackerDocumentStateContent(
                approved.getDocumentStateId()).get("trackerDocumentStateContent")).getValue();
        assertEquals("approved by bob", new String(content.getContent(), StandardCharsets.UTF_8));
        assertEquals("d1", ((Document) ((GloopModel) TrackerMethods.getTrackerDocument("d1").get("trackerDocument")).getValue()).getInternalId());

        // acme1 is the sender of the document at index 1, which is d2.
        assertEquals(List.of("d2"), found(search(null, new String[] {"acme1"}, null, null, 10)));
        assertEquals(List.of("d1"), found(search(null, null, new String[] {"Approved"}, null, 10)));
        // A from date one day ahead (86,400,000 ms) must match no documents.
        assertEquals(List.of(), found(search(null, null, null, new Date(System.currentTimeMillis() + 86_400_000L), 10)));
        assertEquals(List.of("d1", "d2", "d3"), found(search("widgets", null, null, null, 10)));
        // A page size of 2 returns 2 hits, while getTotalHits still counts all 3.
        SearchResult<SearchDocument> page = search(null, null, null, null, 2);
        assertEquals(2, page.getResults().size());
        assertEquals(3, page.getTotalHits());
        // The facet counts current states: d1 is Approved and d3 is Error, so only d2 counts as
        // Received.
        assertEquals(1L, ((SearchResult<SearchDocument>) TrackerMethods.searchTracker("*:*", "stateName")).getFacet("stateName")
                .getValues().stream().filter(count -> count.getName().equals("Received")).findFirst().get().getCount());
        // Document properties appear in the index with the prefix "stringProp_".
        assertEquals("north", search("internalId:d1", null, null, null, 10).getResults().get(0).getDocStringProperties().get("stringProp_region"));

        // After deletion, d3 must be gone from both the database read and the search straight
        // away.
        TrackerMethods.deleteDocument("d3");
        assertNull(TrackerMethods.getDocument("d3"));
        assertEquals(List.of("d1", "d2"), found(search(null, null, null, null, 10)));
        // An unknown id gives null, not an exception.
        assertNull(TrackerMethods.getDocument("nowhere"));
    }

    @Test
    @Order(3)
    void documentsWithoutAnExternalIdGetEachTheirOwn() {
        // No external id is given, so each of 100 built messages must get a distinct generated
        // one.
        assertEquals(100, IntStream.range(0, 100).mapToObj(i -> AddDocumentMessage.builder().documentTypeId("Invoice").senderId("acme")
                .receiverId("shop").stateName("Received").build().getExternalId()).distinct().count());
    }
}
