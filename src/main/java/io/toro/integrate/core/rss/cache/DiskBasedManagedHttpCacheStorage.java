/*
 * Keeps HTTP cache entries in the inherited in-memory managed storage and mirrors each one to a
 * file in a directory, so entries outlive the process. Put, update and remove act on memory first
 * and then on the file; get uses the memory copy and falls back to the file when memory has none.
 * Each file holds one Java-serialized entry, named "feed-" plus an HMAC-SHA256 of the cache key. A
 * key that is in neither store yields null.
 */
package io.toro.integrate.core.rss.cache;

import io.toro.integrate.core.util.ESBLogger;
import io.toro.integrate.core.util.HmacUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Path;
import java.util.Objects;
import java.util.Optional;

import org.apache.http.client.cache.HttpCacheEntry;
import org.apache.http.client.cache.HttpCacheUpdateCallback;
import org.apache.http.impl.client.cache.CacheConfig;
import org.apache.http.impl.client.cache.ManagedHttpCacheStorage;

/**
 * An implementation of {@link org.apache.http.client.cache.HttpCacheStorage} that makes use of
 * a filesystem to store an manage cache administration data.
 */
public class DiskBasedManagedHttpCacheStorage extends ManagedHttpCacheStorage {

    private static final ESBLogger logger =
            new ESBLogger(DiskBasedManagedHttpCacheStorage.class);

    /**
     * HMAC key used only in generateFilename; changing it gives every key a new file name, so
     * files written before can no longer be found.
     */
    private static final String
            SECRET_KEY = "DISK_CACHED_FEED";

    private File cacheDirectory;

    public DiskBasedManagedHttpCacheStorage(CacheConfig config,
                                            Path cacheDirectory) {
        this(config, cacheDirectory, true);
    }

    /**
     * Throws at once if the path is null. With createDirIfMissing false, a missing directory is
     * not reported here; later saves then fail with an IOException.
     */
    public DiskBasedManagedHttpCacheStorage(CacheConfig config,
                                            Path cacheDirectory,
                                            boolean createDirIfMissing) {
        super(config);
        this.cacheDirectory =
                Objects.requireNonNull(cacheDirectory, "[cacheDirectory] must be specified")
                       .toFile();

        if (createDirIfMissing && !this.cacheDirectory.isDirectory()) {
            if (!this.cacheDirectory.mkdirs()) {
                throw new RuntimeException("Unable to create cache directory");
            }
        }
    }

    /**
     * If the disk write throws, the entry is still held in memory.
     */
    @Override
    public void putEntry(String key, HttpCacheEntry entry) throws IOException {
        super.putEntry(key, entry);
        saveEntryToDisk(key, entry);
    }

    @Override
    public HttpCacheEntry getEntry(String key) throws IOException {
        return Optional.ofNullable(super.getEntry(key))
                       .orElse(getEntryFromDisk(key));
    }

    @Override
    public void removeEntry(String key) throws IOException {
        super.removeEntry(key);
        removeEntryFromDisk(key);
    }

    /**
     * Writes the result back to disk by reading it from memory after the update.
     */
    @Override
    public void updateEntry(String key, HttpCacheUpdateCallback callback) throws IOException {
        // The callback runs once, on the entry in memory or else on the disk copy (null if none was
        // saved yet), and its result is kept in memory and overwrites the file.
        super.updateEntry(key, existing -> callback.update(existing != null ? existing : getEntryFromDisk(key)));
        saveEntryToDisk(key, super.getEntry(key));
    }

    /**
     * Replaces any file already saved for the key. The entry is written with Java serialization,
     * so it must be serializable.
     */
    private void saveEntryToDisk(String key, HttpCacheEntry entry) throws IOException {
        try(final FileOutputStream fileOutput = new FileOutputStream(generateFilename(key));
            final ObjectOutputStream output = new ObjectOutputStream(fileOutput)){
            output.writeObject(entry);
            output.flush();
        }
    }

    /**
     * A missing file is normal for an unsaved key: it is logged at debug level and null is
     * returned. Other I/O errors propagate, and an unknown serialized class becomes a
     * RuntimeException.
     */
    private HttpCacheEntry getEntryFromDisk(String key) throws IOException {
        HttpCacheEntry retrievedEntry = null;
        try (final FileInputStream fileInput = new FileInputStream(generateFilename(key));
             final ObjectInputStream input = new ObjectInputStream(fileInput)) {
            retrievedEntry = ((HttpCacheEntry) input.readObject());
        } catch (FileNotFoundException ex) {
            logger.debugIfEnabled("Entry for [" + key + "] does not exist yet");
        } catch (ClassNotFoundException ex) {
            throw new RuntimeException("Could not read from cache", ex);
        }
        return retrievedEntry;
    }

    /**
     * A file that does not exist is skipped; a failed delete is only logged, so the caller gets no
     * error.
     */
    private void removeEntryFromDisk(String key) {
        final File entryFile = new File(generateFilename(key));
        if (entryFile.exists() && !entryFile.delete()) {
            logger.errorIfEnabled("Unable to delete file [" + entryFile.getAbsolutePath() + "]");
        }
    }

    /**
     * The same key always maps to the same file, so saves, reads and removes for one key meet. The
     * key cannot be read back from the name.
     */
    private String generateFilename(String key) {
        return cacheDirectory.toPath().resolve("feed-" + HmacUtils.sha256(key, SECRET_KEY))
                             .toString();
    }

}
