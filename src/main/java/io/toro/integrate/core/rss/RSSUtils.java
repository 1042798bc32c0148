package io.toro.integrate.core.rss;

import com.rometools.rome.feed.synd.SyndFeed;
import com.rometools.rome.io.FeedException;
import com.rometools.rome.io.SyndFeedInput;
import com.rometools.rome.io.XmlReader;

import io.toro.integrate.StringMethods;
import io.toro.integrate.core.exception.ToroException;
import io.toro.integrate.core.rss.cache.DiskBasedManagedHttpCacheStorage;
import io.toro.integrate.core.util.ESBLogger;
import io.toro.integrate.core.util.ESBUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.Arrays;
import java.util.Optional;
import java.util.function.Function;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;


import org.apache.http.Header;
import org.apache.http.client.cache.HttpCacheEntry;
import org.apache.http.client.cache.HttpCacheStorage;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.cache.CacheConfig;
import org.apache.http.impl.client.cache.CachingHttpClients;

/**
 * A set of utilities and features that provide access to RSS feeds
 *
 */
public class RSSUtils {

    private static final ESBLogger logger = new ESBLogger(RSSUtils.class);

    private static final CacheConfig CACHE_CONFIG = CacheConfig.custom().setMaxObjectSize(16 * 1024 * 1024).build();
    private static final HttpCacheStorage STORAGE = new DiskBasedManagedHttpCacheStorage(
            CACHE_CONFIG, ESBUtils.getHomeFile("/data/rss").toPath());
    /**
     * Storage key for a feed URL. A missing port (-1) becomes the protocol default, for example 80
     * for http or 443 for https.
     */
    private static final Function<URL, String> STORAGE_KEY_GENERATOR =
            url -> URI.create(url.getProtocol() + "://" + (url.getUserInfo() == null ? "" : url.getUserInfo() + "@")
                            + url.getHost() + ":" + (url.getPort() == -1 ? url.getDefaultPort() : url.getPort())
                            + url.getFile()).toASCIIString();

    /**
     * Shares STORAGE with getCachedFeed, so the responses this client caches are what later calls
     * compare against.
     */
    private static final CloseableHttpClient DEFAULT_HTTP_CLIENT =
            CachingHttpClients.custom().setCacheConfig(CACHE_CONFIG)
                              .setHttpCacheStorage(STORAGE).build();

    /**
     * Load an RSS feed from the specified URL using the HTTP GET method.
     * HTTP caching mechanisms may be used when applicable
     * In addition, the feed only contains entries that are determined to be new content. The
     * existence of cached feed data is used to determine which contents are new.
     *
     * @param url The RSS feed url to load
     * @return The loaded feed
     * @throws ToroException If an error occurs while attempting to load the feed
     */
    public static SyndFeed readRss(String url) throws ToroException {
        return readRss(url, true);
    }

    /**
     * Load an RSS feed from the specified URL using the HTTP GET method.
     * HTTP caching mechanisms may be used when applicable
     * In addition, the feed only contains entries that are determined to be new content. The
     * existence of cached feed data is used to determine which contents are new.
     *
     * @param url The RSS feed url to load
     * @return The loaded feed
     * @throws ToroException If an error occurs while attempting to load the feed
     */
    public static SyndFeed readRss(URL url) throws ToroException {
        return readRss(url, true);
    }

    /**
     * Load an RSS feed from the specified URL using the HTTP GET method.
     * HTTP caching mechanisms may be used when applicable
     *
     * @param url The RSS feed url to load
     * @param newContentOnly Indicates whether the feed should include only records that are deemed
     *                       to be new
     * @return The loaded feed
     * @throws ToroException If an error occurs while attempting to load the feed
     */
    public static SyndFeed readRss(String url, boolean newContentOnly) throws ToroException {
        try {
            return readRss(new URL(url), newContentOnly);
        } catch (MalformedURLException e) {
            throw new ToroException(e);
        }
    }

    /**
     * Load an RSS feed from the specified URL using the HTTP GET method.
     * HTTP caching mechanisms may be used when applicable
     *
     * @param url The RSS feed url to load
     * @param newContentOnly Indicates whether the feed should include only records that are deemed
     *                       to be new
     * @return The loaded feed
     * @throws ToroException If an error occurs while attempting to load the feed
     */
    public static SyndFeed readRss(URL url, boolean newContentOnly) throws ToroException {
        final HttpUriRequest httpRequest = new HttpGet(url.toString());
        // Read the cached feed before executing the request. Executing it may replace the stored
        // entry, and the previous content is needed to find out which entries are new.
        final SyndFeed cachedFeed = getCachedFeed(url);

        try (final CloseableHttpResponse response = DEFAULT_HTTP_CLIENT.execute(httpRequest)) {
            try(final InputStream responseContent = response.getEntity().getContent()){
                SyndFeed loadedFeed =
                        new SyndFeedInput().build(new XmlReader(responseContent));

                // With no cached feed, such as on the first fetch or after a cache read error,
                // every entry is returned.
                if (newContentOnly && cachedFeed != null) {
                    // An entry is dropped when its URI equals, ignoring case, the URI of any
                    // cached entry.
                    loadedFeed.getEntries().removeIf(entry ->
                            cachedFeed.getEntries().stream()
                                      .anyMatch(cached -> StringMethods.equalsIgnoreCase(
                                              entry.getUri(),
                                              cached.getUri()
                                      ))
                    );
                }

                return loadedFeed;
            }
        } catch (IOException | FeedException e) {
            // Both transport and parse failures reach callers as ToroException.
            throw new ToroException("Unable to get feed", e);
        }
    }

    /**
     * Returns null when nothing is cached for the URL or the cached body cannot be read or parsed.
     * Errors are logged, not thrown.
     */
    private static SyndFeed getCachedFeed(URL url) {
        try{
            final HttpCacheEntry cacheEntry = STORAGE.getEntry(STORAGE_KEY_GENERATOR.apply(url));
            if (cacheEntry == null) {
                return null;
            }


            InputStream content = cacheEntry.getResource().getInputStream();
            Optional<Header> header =
                    Arrays.stream(cacheEntry.getAllHeaders())
                         .filter(h -> h.getName().equalsIgnoreCase("Content-Encoding"))
                         .findFirst();

            if (header.isPresent()) {
                final String contentEncoding = header.get().getValue();
                // Only gzip and deflate are decoded. Any other encoding is passed to the parser
                // unchanged.
                switch (contentEncoding) {
                    case "gzip":
                        content = new GZIPInputStream(content);
                        break;
                    case "deflate":
                        content = new InflaterInputStream(content);
                        break;
                }
            }
            // Closing the reader closes the streams below it.
            try (XmlReader reader = new XmlReader(content)) {
                return new SyndFeedInput().build(reader);
            }
        }catch (IOException | FeedException ex){
            logger.errorIfEnabled("Encountered an error while attempting to get "
                                  + "cached feed for [" + url + "]", ex);
        }
        return null;
    }

}
