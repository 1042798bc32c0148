/*
 * Starts a JDK HttpServer on a free loopback port with two contexts. /echo replies with JSON
 * listing the method, raw query, body, Content-Type and X-Secret it received. /xml wraps the
 * Content-Type and body in XML. A package, web, then exercises it with three scripts. Plain covers
 * the http() overloads, Rest covers the JSON and XML verbs and 404 handling, and Proxy forwards an
 * incoming invoke request to a target URL. The echo URL can only be built after target.start(),
 * once the port is known.
 */
package io.toro.integrate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** HTTP from packages' scripts against a local server that echoes what it gets. */
class HttpClientsTest {

    private static final ObjectMapper JSON = new ObjectMapper();
    private static HttpServer target;
    private static ESBServer server;
    private static String echo;

    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets the operating system choose a free port, and backlog 0 requests the default
        // queue length.
        target = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        target.createContext("/echo", exchange -> {
            Map<String, Object> seen = new HashMap<>();
            seen.put("method", exchange.getRequestMethod());
            seen.put("query", exchange.getRequestURI().getRawQuery());
            seen.put("body", new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            seen.put("contentType", exchange.getRequestHeaders().getFirst("Content-Type"));
            seen.put("secret", exchange.getRequestHeaders().getFirst("X-Secret"));
            byte[] reply = JSON.writeValueAsBytes(seen);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.getResponseHeaders().add("X-Target", "yes");
            // POST gets 201 so the proxy test can tell the status passed through; reply.length
            // sets a fixed Content-Length.
            exchange.sendResponseHeaders(exchange.getRequestMethod().equals("POST") ? 201 : 200, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        target.createContext("/xml", exchange -> {
            byte[] reply = ("<seen><contentType>" + exchange.getRequestHeaders().getFirst("Content-Type") + "</contentType><body>"
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8) + "</body></seen>").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/xml");
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        target.start();
        echo = "http://127.0.0.1:" + target.getAddress().getPort() + "/echo";
        Path web = TestServer.emptyHome().resolve("packages/web");
        TestServer.write(web.resolve("conf/package.xml").toFile(), "<esb-package id=\"web\"/>");
        // Expected order: no-argument http is a GET with an empty body. A string, a closure's
        // result, or a map sent as form data each POST. A map plus headers also sends X-Secret,
        // and a map plus an explicit body sends the body instead of the params. A method entry
        // with bytes sends PUT.
        TestServer.write(web.resolve("code/web/Plain.groovy").toFile(), String.join("\n",
                "[url.http(), url.http('text body'), url.http({ 'closure body' }), url.http([a: '1']), url.http([a: '1'], ['X-Secret': 's']),",
                " url.http([a: '2'], [:], 'body and params'), url.http([method: 'PUT'], [:], 'bytes'.bytes)].join('\\n')", ""));
        // In Groovy, url - 'echo' removes that text and + appends, so the request goes to /xml.
        // The same trick targets /missing, which matches no context, so the server answers 404.
        // Both error forms catch HttpResponseException and yield its status code.
        TestServer.write(web.resolve("code/web/Rest.groovy").toFile(), String.join("\n",
                "[url.jsonGet().data.method, url.jsonPost([body: [n: 1]], null).data.contentType, url.jsonPost([body: [n: 1]], null).data.body,",
                " url.jsonPut([body: [n: 2]]).data.method, url.jsonDelete().data.method,",
                " (url - 'echo' + 'xml').xmlPost([body: { item('x') }], null).data.contentType.text(),",
                " { -> try { (url - 'echo' + 'missing').jsonGet(); 'no error' } catch (groovyx.net.http.HttpResponseException e) { e.statusCode } }(),",
                " { -> try { (url - 'echo' + 'missing').request('GET', groovyx.net.http.ContentType.JSON) { }; 'no error' }",
                "     catch (groovyx.net.http.HttpResponseException e) { e.statusCode } }()].join(' ')", ""));
        // Builds the upstream URL from the q parameter and the matching path, then forwards the
        // request and response. Setting X-Secret to null in the closure keeps that header from
        // reaching the target.
        TestServer.write(web.resolve("code/web/Proxy.groovy").toFile(), String.join("\n",
                "(target + '?q=${params.q}&path=$matchingPath').proxy(request, response, false) { it.putHeader('X-Secret', null) }", ""));
        server = TestServer.start();
    }

    @AfterAll
    static void stop() {
        server.stop();
        target.stop(0);
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> parse(String lines) throws Exception {
        List<Map<String, Object>> seen = new ArrayList<>();
        for (String line : lines.split("\n")) {
            seen.add(JSON.readValue(line, Map.class));
        }
        return seen;
    }

    @Test
    void plainHttpSendsInEachForm() throws Throwable {
        List<Map<String, Object>> seen = parse((String) CoreMethods.invoke("web", "groovy:web.Plain", new HashMap<>(Map.of("url", echo))));
        assertEquals(List.of("GET", "POST", "POST", "POST", "POST", "POST", "PUT"), seen.stream().map(map -> map.get("method")).toList());
        assertEquals(List.of("", "text body", "closure body", "a=1", "a=1", "body and params", "bytes"),
                seen.stream().map(map -> map.get("body")).toList());
        // Index 4 is the call made with a header map, the only one carrying X-Secret.
        assertEquals("s", seen.get(4).get("secret"));
    }

    @Test
    void restCallsSendTheirContentType() throws Throwable {
        assertEquals("GET application/json {\"n\":1} PUT DELETE application/xml 404 404",
                CoreMethods.invoke("web", "groovy:web.Rest", new HashMap<>(Map.of("url", echo))));
    }

    @Test
    void anInvokedServiceProxiesItsRequest() throws Exception {
        HttpClient client = HttpClient.newHttpClient();
        // The target query parameter becomes the script's target variable; flag is a parameter
        // with no value. The echo URL contains no ? or &, so the query still parses.
        String proxy = "http://localhost:" + server.getPort() + "/invoke/web/groovy/web.Proxy?q=shoes&flag&target=" + echo;
        HttpResponse<String> get = client.send(HttpRequest.newBuilder(URI.create(proxy)).header("X-Secret", "hidden").build(),
                HttpResponse.BodyHandlers.ofString());
        assertEquals(200, get.statusCode());
        // Headers set by the target reach the client through the proxy.
        assertEquals("yes", get.headers().firstValue("X-Target").orElse(null));
        @SuppressWarnings("unchecked")
        Map<String, Object> seen = JSON.readValue(get.body(), Map.class);
        assertEquals("GET", seen.get("method"));
        // The query the target sees is rebuilt by the script from only q and the path after
        // /invoke/; flag and target are not forwarded.
        assertEquals("q=shoes&path=web/groovy/web.Proxy", seen.get("query"));
        assertEquals(null, seen.get("secret"));

        HttpResponse<String> post = client.send(HttpRequest.newBuilder(URI.create(proxy))
                .POST(HttpRequest.BodyPublishers.ofString("posted")).build(), HttpResponse.BodyHandlers.ofString());
        // The POST body reaches the target, and the target's 201 reaches the client.
        assertEquals(201, post.statusCode());
        assertTrue(post.body().contains("\"body\":\"posted\""), post.body());
    }
}
