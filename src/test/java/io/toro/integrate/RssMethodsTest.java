/*
 * Reads an RSS feed from a local HTTP server and checks that only entries not seen before come
 * back when asked. What has been seen is stored under the server's data/rss directory. FEED holds
 * the document the handler serves, so a test can change the feed between reads without restarting
 * anything. Every read goes through a script of the news package.
 */
package io.toro.integrate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.toro.integrate.core.exception.ToroException;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class RssMethodsTest {

    private static final AtomicReference<String> FEED = new AtomicReference<>();
    private static HttpServer feeds;
    private static ESBServer server;
    private static Path home;

    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets the operating system pick a free loopback port, which is read back through
        // getAddress.
        feeds = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        feeds.createContext("/feed.xml", exchange -> {
            // The body is read on each request, so the next request sees the latest FEED.set.
            byte[] body = FEED.get().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/rss+xml");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        feeds.start();
        home = TestServer.emptyHome();
        Path news = home.resolve("packages/news");
        TestServer.write(news.resolve("conf/package.xml").toFile(), "<esb-package id=\"news\"/>");
        TestServer.write(news.resolve("code/news/Titles.groovy").toFile(),
                "url.readRss(onlyNew).RSSFeed.getValue().entries*.title.join(',')\n");
        TestServer.write(news.resolve("code/news/Echo.groovy").toFile(), "url.readRss(false).RSSFeed.rssToString()\n");
        server = TestServer.start();
    }

    @AfterAll
    static void stop() {
        server.stop();
        feeds.stop(0);
    }

    /**
     * Builds an RSS 2.0 channel with items numbered 1 to entries. Each item has its own guid and a
     * 4000 character description, which makes the document large.
     */
    private static String feed(int entries) {
        StringBuilder items = new StringBuilder();
        for (int i = 1; i <= entries; i++) {
            items.append("<item><title>entry ").append(i).append("</title><link>http://example.com/").append(i)
                    .append("</link><guid>http://example.com/").append(i).append("</guid><description>")
                    .append("x".repeat(4000)).append("</description></item>");
        }
        return "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>News</title><link>http://example.com</link>"
                + "<description>d</description>" + items + "</channel></rss>";
    }

    private static Object titles(String url, boolean onlyNew) throws Throwable {
        Map<String, Object> parameters = new HashMap<>(Map.of("url", url, "onlyNew", onlyNew));
        return CoreMethods.invoke("news", "groovy:news.Titles", parameters);
    }

    @Test
    void onlyNewEntriesComeBackOnTheNextRead() throws Throwable {
        String url = "http://127.0.0.1:" + feeds.getAddress().getPort() + "/feed.xml";
        FEED.set(feed(3));
        // The first read with onlyNew returns all three entries. After a fourth is added, only
        // entry 4 counts as new, while a read with onlyNew false returns all four.
        assertEquals("entry 1,entry 2,entry 3", titles(url, true));
        FEED.set(feed(4));
        assertEquals("entry 4", titles(url, true));
        assertEquals("entry 1,entry 2,entry 3,entry 4", titles(url, false));
        assertTrue(Files.isDirectory(home.resolve("data/rss")));

        // Echo turns the parsed feed back into RSS text, which must still hold the fourth entry.
        String written = (String) CoreMethods.invoke("news", "groovy:news.Echo", new HashMap<>(Map.of("url", url)));
        assertTrue(written.contains("<title>entry 4</title>"), written);
        // Nothing normally listens on loopback port 1, so the read fails, and the error is
        // expected as ToroException.
        assertThrows(ToroException.class, () -> titles("http://127.0.0.1:1/feed.xml", false));
    }
}
