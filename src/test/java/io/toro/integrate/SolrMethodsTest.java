/*
 * Builds a package search that declares one Solr core, items, with its own schema, then writes
 * scripts that index, query, batch-write and convert schemas, and starts one shared server. Each
 * test runs a script through run and checks its result. The Schemas script also writes files that
 * the test reads back from the package folder. The last test bypasses scripts and uses the
 * solrService bean on the core package's cores.
 */
package io.toro.integrate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.toro.integrate.core.exception.ToroException;
import io.toro.integrate.core.permissions.model.search.ServiceInvoke;
import io.toro.integrate.core.solr.service.SolrService;
import io.toro.integrate.tracker.model.search.SearchDocument;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.apache.solr.client.solrj.SolrQuery;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SolrMethodsTest {

    /**
     * Kept so that modelsAndSchemasAreTurnedIntoEachOther can build its destination folder and
     * read the generated Order.gloop.
     */
    private static Path search;
    private static ESBServer server;

    @BeforeAll
    static void start() throws Exception {
        search = TestServer.emptyHome().resolve("packages/search");
        // The core is declared with enabled="true"; Unknown relies on a name that is not declared
        // here.
        TestServer.write(search.resolve("conf/package.xml").toFile(), "<esb-package id=\"search\"><solr-cores>"
                + "<solr-core name=\"items\" enabled=\"true\"/></solr-cores></esb-package>");
        // id is the unique key and a string; price is a point int with docValues, which the "price
        // asc" sorts and the range query use; text is analyzed but not stored.
        TestServer.write(search.resolve("solr/items/conf/schema.xml").toFile(), "<schema name=\"items\" version=\"1.6\">"
                + "<uniqueKey>id</uniqueKey><fieldType name=\"string\" class=\"solr.StrField\"/>"
                + "<fieldType name=\"pint\" class=\"solr.IntPointField\" docValues=\"true\"/>"
                + "<fieldType name=\"plong\" class=\"solr.LongPointField\" docValues=\"true\"/>"
                + "<fieldType name=\"text\" class=\"solr.TextField\"><analyzer><tokenizer class=\"solr.StandardTokenizerFactory\"/></analyzer></fieldType>"
                + "<field name=\"_version_\" type=\"plong\" indexed=\"false\" stored=\"false\"/>"
                + "<field name=\"id\" type=\"string\" indexed=\"true\" stored=\"true\" required=\"true\"/>"
                + "<field name=\"name\" type=\"string\" indexed=\"true\" stored=\"true\"/>"
                + "<field name=\"price\" type=\"pint\" indexed=\"true\" stored=\"true\"/>"
                + "<field name=\"text\" type=\"text\" indexed=\"true\" stored=\"false\"/></schema>");
        // Shared by Index and Many. model copies a map's entries into a GloopModel named 'doc'.
        // names queries the items core sorted by price ascending and collects each result's name
        // field.
        String prelude = "import io.toro.gloop.object.property.GloopModel\n"
                + "def model = { Map v -> def m = new GloopModel('doc', true); v.each { m.put(it.key, it.value) }; m }\n"
                + "def names = { q -> 'items'.query(null, [q: q, sort: 'price asc']).results*.getFieldValue('name') }\n";
        // Traced: pen 2, ink 5 and cup 7 are indexed. All gives [pen, ink, cup]. price ≥ 3 matches
        // ink and cup; with rows 1 and start 1 the page is [cup], while numFound stays 2, the
        // total of all matches. A direct SolrJ query for name:ink finds 1. Deleting id 1 leaves
        // [ink, cup], and deleting name:ink leaves [cup]. The final delete empties the core so
        // that Many's count sees no leftovers.
        TestServer.write(search.resolve("code/search/Index.groovy").toFile(), prelude + String.join("\n",
                "[[id: '1', name: 'pen', price: 2], [id: '2', name: 'ink', price: 5], [id: '3', name: 'cup', price: 7]].each {",
                "    'items'.writeToIndex(null, model(it)) }",
                "def page = 'items'.query(null, [q: 'price:[3 TO *]', sort: 'price asc', rows: '1', start: '1']).results",
                "def found = [names('*:*'), page*.getFieldValue('name'), page.numFound, 'items'.solr().query(new org.apache.solr.client.solrj.SolrQuery('name:ink')).results.numFound]",
                "'items'.deleteById(null, ['1'])", "found << names('*:*')",
                "'items'.deleteByQuery(null, 'name:ink')", "found << names('*:*')",
                "'items'.deleteByQuery(null, '*:*')", "found.join(' ')", ""));
        // Appends five models m1 to m5 and closes the cursor before counting. It then clears the
        // core, so Index's expectations are not disturbed by these documents.
        TestServer.write(search.resolve("code/search/Many.groovy").toFile(), prelude + String.join("\n",
                "def cursor = 'items'.insertMany(null, 'Batch', false, 2, null)",
                "(1..5).each { cursor.append(model(id: 'm' + it, name: 'item ' + it, price: it)) }", "cursor.close()",
                "def count = 'items'.solr().query(new org.apache.solr.client.solrj.SolrQuery('*:*')).results.numFound",
                "'items'.deleteByQuery(null, '*:*')", "count", ""));
        // 'nope' is not a declared core; the test expects a ToroException naming the core and the
        // package.
        TestServer.write(search.resolve("code/search/Unknown.groovy").toFile(), "'nope'.solr()\n");
        // A Gloop model shop.Product (id, price long, added date, tags string array) is turned
        // into a schema.xml in the destination folder passed as a parameter. A schema with an enum
        // field type is then turned into the model Order in namespace shop; its values new and
        // done come from the enumsConfig.xml resource passed alongside.
        TestServer.write(search.resolve("code/search/Schemas.groovy").toFile(), String.join("\n",
                "import io.toro.gloop.object.property.GloopModel",
                "io.toro.gloop.object.property.GloopObject.fromGloopDoc('product#shop.Product{\\nid\\nprice:long\\nadded:date\\ntags[]:string\\n}')",
                "destination.gloopModelToSolrSchema('search', 'shop.Product')",
                "def resource = new GloopModel('resource', true); resource.put('resourceName', 'enumsConfig.xml')",
                "resource.put('resourceContent', '<enumsConfig><enum name=\"status\"><value>new</value><value>done</value></enum></enumsConfig>')",
                "'Order'.solrSchemaToGloopModel('<schema name=\"orders\"><fieldType name=\"string\" class=\"solr.StrField\"/>' +",
                "    '<fieldType name=\"plong\" class=\"solr.LongPointField\"/>' +",
                "    '<fieldType name=\"status\" class=\"solr.EnumFieldType\" enumsConfig=\"enumsConfig.xml\" enumName=\"status\"/>' +",
                "    '<field name=\"id\" type=\"string\"/><field name=\"total\" type=\"plong\"/><field name=\"state\" type=\"status\"/>' +",
                "    '<field name=\"notes\" type=\"string\" multiValued=\"true\"/></schema>', 'search', 'shop', [resource])", ""));
        server = TestServer.start();
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    /**
     * Copies the parameters into a mutable HashMap, since the callers pass immutable Map.of maps.
     */
    private static Object run(String service, Map<String, Object> parameters) throws Throwable {
        return CoreMethods.invoke("search", "groovy:search." + service, new HashMap<>(parameters));
    }

    @Test
    void modelsAreIndexedQueriedAndDeleted() throws Throwable {
        // Expected values follow the trace written with Index above.
        assertEquals("[pen, ink, cup] [cup] 2 1 [ink, cup] [cup]", run("Index", Map.of()));
        ToroException unknown = assertThrows(ToroException.class, () -> run("Unknown", Map.of()));
        assertTrue(unknown.getMessage().contains("No Solr core [nope] is open in package [search]"), unknown.getMessage());
    }

    @Test
    void aCursorWritesModelsInBatches() throws Throwable {
        // 5L because Solr's numFound is a long.
        assertEquals(5L, run("Many", Map.of()));
    }

    @Test
    void modelsAndSchemasAreTurnedIntoEachOther() throws Throwable {
        // A products conf folder under the package's solr folder; no core of that name is
        // declared.
        Path destination = search.resolve("solr/products/conf");
        run("Schemas", Map.of("destination", destination.toString()));
        String schema = Files.readString(destination.resolve("schema.xml"));
        assertTrue(schema.contains("<uniqueKey>id</uniqueKey>"), schema);
        // The model's long and date types must map to the plong and pdate field types.
        assertTrue(schema.contains("<field name=\"price\" type=\"plong\"") && schema.contains("<field name=\"added\" type=\"pdate\""), schema);
        assertTrue(schema.contains("<field name=\"tags\" type=\"string\" indexed=\"true\" stored=\"true\" multiValued=\"true\"/>"), schema);
        // Expected output: untyped string fields such as id appear as "id:", the enum becomes "one
        // of new, done", and the multivalued notes becomes the array "notes[]".
        assertEquals("Order#shop.Order{\nid:\ntotal:long\nstate::one of new, done\nnotes[]:\n}\n",
                Files.readString(search.resolve("code/shop/Order.gloop")));
    }

    @Test
    void theCorePackagesCoresTakeTheirBeans() throws Exception {
        // Writes one bean to each of the core package's TRACKER and INVOKE_MONITOR cores and
        // expects a query made straight after each add to find exactly that one document.
        SolrService solr = CoreMethods.bean("solrService");
        SearchDocument document = new SearchDocument();
        document.setInternalId("doc-1");
        solr.add("core", SolrService.TRACKER, document);
        assertEquals(1, solr.query("core", SolrService.TRACKER, new SolrQuery("internalId:doc-1")).getResults().getNumFound());
        // The third argument, "search", is what the packageName:search query below must match.
        ServiceInvoke invoke = new ServiceInvoke(3L, "doc-1", "search", "http", "HTTP", "api", "groovy:search.Index",
                "/invoke/search", null, true, 12L, 0.5d);
        solr.add("core", SolrService.INVOKE_MONITOR, invoke);
        assertEquals(1, solr.query("core", SolrService.INVOKE_MONITOR, new SolrQuery("packageName:search")).getResults().getNumFound());
    }
}
