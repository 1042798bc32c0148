/*
 * Writes two packages of Groovy scripts into a freshly emptied server home, then starts one server
 * that all tests share and stops it after the last test. Each test runs one script and compares
 * its joined result string with the expected one. The scripts call one-liner methods on plain
 * strings, maps and beans: caching, Velocity templates, JSON and XML marshalling, logging and URL
 * helpers. All files are written before TestServer.start, and most tests go through run, which
 * always targets the tools package.
 */
package io.toro.integrate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.toro.integrate.core.exception.ToroException;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The plain one-liner classes, called from packages' scripts on the running server. */
class ScriptOneLinersTest {

    /**
     * Shared by every test. urlsAreBuiltAndTakenApart also reads its port to build the expected
     * URLs.
     */
    private static ESBServer server;

    @BeforeAll
    static void start() throws Exception {
        // emptyHome deletes the whole home folder, so the server sees only the packages written
        // below.
        Path packages = TestServer.emptyHome().resolve("packages");
        // Two packages are declared so that packagesKeepTheirOwnCaches can show that a cache named
        // 'c' in tools is not the one that other reads.
        TestServer.write(packages.resolve("tools/conf/package.xml").toFile(), "<esb-package id=\"tools\"/>");
        TestServer.write(packages.resolve("other/conf/package.xml").toFile(), "<esb-package id=\"other\"/>");
        // Peek reads key 'a' of cache 'c' from package other. The test expects null even after
        // Cache has stored 1 under that key in tools.
        TestServer.write(packages.resolve("other/code/other/Peek.groovy").toFile(), "'c'.cacheGet('a')\n");
        // Traced against the expected "1;[a:1, b:2];x!;x!;fallback;[x:x!]": cacheGet('a') gives 1.
        // The list lookup returns a map of only the keys found, so 'x' is left out. The closure
        // builds 'x!' for the missing key, and the plain read right after also gives 'x!', so the
        // computed value was stored. The default 'fallback' covers 'y'. After a, b and d are
        // invalidated, only x remains.
        TestServer.write(packages.resolve("tools/code/tools/Cache.groovy").toFile(), String.join("\n",
                "'c'.cachePut('a', 1)", "'c'.cachePutAll([b: 2, d: 4])",
                "def seen = ['c'.cacheGet('a'), 'c'.cacheGet(['a', 'b', 'x']), 'c'.cacheGet('x') { it + '!' }, 'c'.cacheGet('x'),",
                "    'c'.cacheGet('y', 'fallback')]",
                "'c'.cacheInvalidate('a')", "'c'.cacheInvalidateAll(['b', 'd'])",
                "seen << 'c'.cacheGet(['a', 'b', 'd', 'x'])", "seen.join(';')", ""));
        // The template uses $name, $items and $esb, and the expected output shows $esb's class
        // simple name as GroovyMethods. The six forms are a map, a closure that returns a map, a
        // map parsing a closure's template, an execution context, a model with a context, and no
        // variables at all. For parse(model, context) the test expects "Eve", so the model's
        // values win over the context's "Dee".
        TestServer.write(packages.resolve("tools/code/tools/Velocity.groovy").toFile(), String.join("\n",
                "import io.toro.gloop.engine.GloopExecutionContext",
                "import io.toro.gloop.object.property.GloopModel",
                "def template = 'Hi $name:#foreach($i in $items) $i#end ($esb.class.simpleName)'",
                "def context = new GloopExecutionContext()",
                "context.currentVariableContext.put('name', 'Dee'); context.currentVariableContext.put('items', [1, 2, 3])",
                "def model = new GloopModel('m', true); model.put('name', 'Eve'); model.put('items', [1, 2, 3])",
                "[template.parse([name: 'Ann', items: [1, 2, 3]]), template.parse { [name: 'Bo', items: [1, 2, 3]] },",
                " [name: 'Cy', items: [1, 2, 3]].parse { template }, template.parse(context), template.parse(model, context),",
                " '($esb.class.simpleName)'.parse()].join('|')", ""));
        // JMSDestination, aliased as Point, goes out as JSON and XML and comes back from a JSON
        // string, an XML string, an XML file and a JSON byte stream; each must give
        // "queue,orders". Nested Groovy beans round-trip through XML. APIResponse XML must hold
        // its message, and User XML must hold the username but not the password "secret1", so both
        // flags are expected true.
        TestServer.write(packages.resolve("tools/code/tools/Marshal.groovy").toFile(), String.join("\n",
                "import io.toro.integrate.core.esbpackage.model.JMSDestination as Point",
                "def point = new Point('queue', 'orders', 'shop.Order')",
                "def json = point.asJSON(); def xml = point.asXML()",
                "def file = File.createTempFile('point', '.xml'); file.text = xml",
                "def back = [json.fromJSON(Point), xml.fromXML(Point), file.fromXML(Point),",
                "    new ByteArrayInputStream(json.bytes).fromJSON(Point)]",
                "def ann = new tools.Person(name: 'Ann', age: 31, pets: [new tools.Pet(name: 'Rex')]).asXML().fromXML(tools.Person)",
                "def reply = new io.toro.integrate.core.api.APIResponse('ERROR', 'no').asXML()",
                "def user = new io.toro.integrate.core.permissions.model.User('annie', 'secret1', 'Ann', 'a@b.c').asXML()",
                "back.collect { it.type + ',' + it.destinationName }.join(' ') + ' ' + ann.name + ',' + ann.age + ',' + ann.pets[0].name + ' ' +",
                "    reply.contains('<message>no</message>') + ',' + (user.contains('<username>annie</username>') && !user.contains('secret1'))", ""));
        // Person and Pet are declared in package tools so that Marshal can refer to them as
        // tools.Person and tools.Pet.
        TestServer.write(packages.resolve("tools/code/tools/Person.groovy").toFile(),
                "package tools\nclass Person { String name; int age; List pets = [] }\n");
        TestServer.write(packages.resolve("tools/code/tools/Pet.groovy").toFile(), "package tools\nclass Pet { String name }\n");
        // The XML string is an unterminated start tag. beansAreMarshalledToJsonAndXmlAndBack
        // expects a ToroException.
        TestServer.write(packages.resolve("tools/code/tools/BadXml.groovy").toFile(), "'<jms-destination type=\"queue\"'.fromXML(io.toro.integrate.core.esbpackage.model.JMSDestination)\n");
        // A one-liner without a name logs under "Integrate". A one-liner with an argument uses the
        // receiver as the logger name and the argument as the message, and logTo takes the logger
        // name as its argument. The debug line is not checked by the test.
        TestServer.write(packages.resolve("tools/code/tools/Log.groovy").toFile(), String.join("\n",
                "'printed line'.println()", "'info line'.info()", "'orders'.info('named info')", "'orders'.debug('named debug')",
                "'plain error'.error()", "'failed'.error(new IllegalStateException('broken'))",
                "'orders'.logger().warn('through a logger')", "'sent elsewhere'.logTo('billing')", ""));
        // Uses the script variable request, so the test calls it over HTTP rather than through
        // run. extractRemainder keeps a trailing slash ("ABC/" and "ABC"). filenameFromUrl drops
        // the query string, so "data.csv?x=1" gives "data.csv".
        TestServer.write(packages.resolve("tools/code/tools/Urls.groovy").toFile(), String.join("\n",
                "[request.constructUrl(), request.getBaseUrl(), 'http://h/orders'.extractRemainder('http://h/orders/ABC/'),",
                " 'http://h/orders'.extractRemainder('http://h/orders/ABC'), 'attachment; filename=\"report.pdf\"'.filenameFromContentDisposition(),",
                " 'http://h/files/data.csv?x=1'.filenameFromUrl()].join(' ')", ""));
        // Started only after every package file is on disk.
        server = TestServer.start();
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    /**
     * Calls groovy:tools.<service> in package tools with a new, empty parameter map; anything the
     * script throws propagates to the caller.
     */
    private static Object run(String service) throws Throwable {
        return CoreMethods.invoke("tools", "groovy:tools." + service, new HashMap<>());
    }

    @Test
    void packagesKeepTheirOwnCaches() throws Throwable {
        // The second call checks that the other package's cache 'c' is still empty.
        assertEquals("1;[a:1, b:2];x!;x!;fallback;[x:x!]", run("Cache"));
        assertEquals(null, CoreMethods.invoke("other", "groovy:other.Peek", new HashMap<>()));
    }

    @Test
    void velocityTemplatesSeeTheirVariablesAndEsb() throws Throwable {
        // The pipe is escaped because split takes a regular expression, in which a bare | is
        // alternation.
        List<String> forms = Arrays.asList(((String) run("Velocity")).split("\\|"));
        assertEquals(List.of("Hi Ann: 1 2 3 (GroovyMethods)", "Hi Bo: 1 2 3 (GroovyMethods)", "Hi Cy: 1 2 3 (GroovyMethods)",
                "Hi Dee: 1 2 3 (GroovyMethods)", "Hi Eve: 1 2 3 (GroovyMethods)", "(GroovyMethods)"), forms);
    }

    @Test
    void beansAreMarshalledToJsonAndXmlAndBack() throws Throwable {
        assertEquals("queue,orders queue,orders queue,orders queue,orders Ann,31,Rex true,true", run("Marshal"));
        assertThrows(ToroException.class, () -> run("BadXml"));
    }

    @Test
    void logLinesReachTheServerLogWithLevelAndName() throws Throwable {
        // Both streams are saved and pointed at one capturing stream, because the checked lines
        // may reach either of them.
        PrintStream err = System.err;
        PrintStream out = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // Autoflush is on, so lines are in the buffer as soon as they are printed.
        PrintStream capture = new PrintStream(log, true, StandardCharsets.UTF_8);
        System.setErr(capture);
        System.setOut(capture);
        try {
            run("Log");
        } finally {
            // Restored in finally, so a failing script does not leave later output captured.
            System.setErr(err);
            System.setOut(out);
        }
        String lines = log.toString(StandardCharsets.UTF_8);
        // Besides level and logger name, the exception passed to error must print its class and
        // message, "java.lang.IllegalStateException: broken".
        for (String line : new String[] {"printed line", "INFO Integrate - info line", "INFO orders - named info",
                "ERROR Integrate - plain error", "ERROR Integrate - failed", "WARN orders - through a logger", "INFO billing - sent elsewhere",
                "java.lang.IllegalStateException: broken"}) {
            assertTrue(lines.contains(line), line + " not in:\n" + lines);
        }
    }

    @Test
    void urlsAreBuiltAndTakenApart() throws Exception {
        // TestServer.start sets port 0, so the port is only known from the running server.
        String base = "http://localhost:" + server.getPort();
        HttpResponse<String> reply = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(
                base + "/invoke/tools/groovy/tools.Urls")).build(), HttpResponse.BodyHandlers.ofString());
        // Expected results, in order: constructUrl as base plus "/", getBaseUrl as the bare base,
        // then the two remainders and the two file names.
        assertEquals(base + "/ " + base + " ABC/ ABC report.pdf data.csv", reply.body());
    }
}
