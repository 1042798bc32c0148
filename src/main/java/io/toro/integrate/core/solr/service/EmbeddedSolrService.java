/*
 * Runs embedded Solr, one CoreContainer per key, and listens to package events. postHandle keys a
 * container by package name: STARTED lays out the package's Solr home and loads its enabled cores,
 * and STOPPED shuts them down. Queries and writes pick a container by that key and a core by name,
 * or the first loaded core when no name is given. Writes end with a soft commit that opens a new
 * searcher. rebuildIndex refills a core of the "core" container asynchronously; its progress lives
 * in a Rebuild that getStatus and abortIndexRebuild share.
 */
package io.toro.integrate.core.solr.service;

import io.toro.integrate.common.Batch;
import io.toro.integrate.core.esbpackage.event.PackageEventListener;
import io.toro.integrate.core.esbpackage.model.ESBPackage;
import io.toro.integrate.core.esbpackage.model.SolrCore;
import io.toro.integrate.core.ipackage.Package;
import io.toro.integrate.core.util.ESBLogger;
import io.toro.integrate.tracker.model.search.SearchDocument;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.solr.client.solrj.SolrClient;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.embedded.EmbeddedSolrServer;
import org.apache.solr.client.solrj.request.QueryRequest;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.client.solrj.response.UpdateResponse;
import org.apache.solr.common.SolrException;
import org.apache.solr.common.SolrInputDocument;
import org.apache.solr.common.params.SolrParams;
import org.apache.solr.common.util.NamedList;
import org.apache.solr.core.CoreContainer;

/**
 * Embedded Solr, one core container a package: the package's enabled {@code solr-cores}, each a
 * folder {@code <package home>/solr/<core>/} with its {@code conf/schema.xml} (a core without
 * {@code conf/solrconfig.xml} gets the server's plain one; the core package's cores ship whole).
 * Cores open when their package starts and close when it stops. Each write is soft-committed, so it
 * shows in the next query.
 */
@SuppressWarnings("deprecation")
public class EmbeddedSolrService implements SolrService, PackageEventListener {

    private static final ESBLogger logger = new ESBLogger(EmbeddedSolrService.class);

    /**
     * Containers are keyed by the configFile string; postHandle uses the package name and
     * rebuildIndex uses "core".
     */
    private final Map<String, CoreContainer> containers = new ConcurrentHashMap<>();
    /**
     * Each index name keeps only its latest rebuild, which replaces any earlier one; entries are
     * never removed.
     */
    private final Map<String, Rebuild> rebuilds = new ConcurrentHashMap<>();

    @Override
    public void postHandle(ESBPackage esbPackage, Package.Event packageEvent) {
        // Packages with no enabled core are ignored for every event.
        if (esbPackage.getSolrCores().stream().noneMatch(SolrCore::isEnabled)) {
            return;
        }
        try {
            // Only STARTED and STOPPED do anything; other events are ignored.
            if (packageEvent == Package.Event.STARTED) {
                start(esbPackage, esbPackage.getName());
            } else if (packageEvent == Package.Event.STOPPED) {
                stop(esbPackage, esbPackage.getName());
            }
        } catch (RuntimeException e) {
            // Failures are logged, not thrown, so a Solr problem does not reach the package
            // event's caller.
            logger.error("Solr cores of package [{}] failed to {}: {}", esbPackage.getName(), packageEvent, e.getMessage());
        }
    }

    @Override
    public void start(ESBPackage esbPackage, String configFile) {
        // Stopping first means a restart shuts down the previous container before its key is
        // overwritten.
        stop(esbPackage, configFile);
        Path home = Paths.get(esbPackage.getHome(), "solr");
        try {
            Files.createDirectories(home);
            // copyIfAbsent never overwrites, so edited solr.xml, schema and config files survive
            // restarts.
            copyIfAbsent("/solr/solr.xml", home.resolve("solr.xml"));
            for (SolrCore core : esbPackage.getSolrCores()) {
                if (core.isEnabled()) {
                    Path conf = Files.createDirectories(home.resolve(core.getName()).resolve("conf"));
                    // A schema is copied only where the classpath holds one for that core name;
                    // other cores must bring their own conf/schema.xml.
                    copyIfAbsent("/solr/" + core.getName() + "/schema.xml", conf.resolve("schema.xml"));
                    copyIfAbsent("/solr/solrconfig.xml", conf.resolve("solrconfig.xml"));
                    Path properties = conf.getParent().resolve("core.properties");
                    if (!Files.exists(properties)) {
                        // core.properties is what makes Solr discover the folder as a core named
                        // after it; an existing file is kept.
                        Files.writeString(properties, "name=" + core.getName() + "\n");
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Unable to lay out the Solr home of package " + esbPackage.getName(), e);
        }
        // createAndLoad discovers the cores under home; a core that fails to load is left out of
        // getLoadedCoreNames, which the log line reports.
        containers.put(configFile, CoreContainer.createAndLoad(home));
        logger.info("Solr cores {} of package [{}] started", containers.get(configFile).getLoadedCoreNames(), esbPackage.getName());
    }

    private static void copyIfAbsent(String resource, Path target) throws IOException {
        try (InputStream in = EmbeddedSolrService.class.getResourceAsStream(resource)) {
            // A missing resource copies nothing and raises no error; a null stream in
            // try-with-resources is simply not closed.
            if (in != null && !Files.exists(target)) {
                Files.copy(in, target);
            }
        }
    }

    @Override
    public void stop(ESBPackage esbPackage, String configFile) {
        // The container is removed before shutdown, so getSolrClient stops handing out clients for
        // it.
        CoreContainer container = containers.remove(configFile);
        if (container != null) {
            container.shutdown();
        }
    }

    @Override
    public void destroy() {
        containers.values().forEach(CoreContainer::shutdown);
        containers.clear();
    }

    @Override
    public SolrClient getSolrClient(String configFile, String name) {
        CoreContainer container = containers.get(configFile);
        // A null name, which is what firstClient passes when no core is loaded, gets the same
        // NOT_FOUND error as an unknown core.
        if (container == null || name == null || !container.getLoadedCoreNames().contains(name)) {
            throw new SolrException(SolrException.ErrorCode.NOT_FOUND, "No Solr core [" + name + "] is open in package [" + configFile + "]");
        }
        // A new client wraps the shared container on each call.
        return new EmbeddedSolrServer(container, name);
    }

    private SolrClient firstClient(String configFile) {
        CoreContainer container = containers.get(configFile);
        // The first core is the first of getLoadedCoreNames' list, with null when the container is
        // missing or empty.
        return getSolrClient(configFile, container == null || container.getLoadedCoreNames().isEmpty() ? null
                : container.getLoadedCoreNames().get(0));
    }

    private static UpdateResponse visible(SolrClient client, UpdateResponse response) throws IOException, SolrServerException {
        // The flags are waitFlush, waitSearcher and softCommit, so this soft-commits and waits for
        // a new searcher; the write is visible on return without a hard commit.
        client.commit(true, true, true);
        return response;
    }

    @Override
    public QueryResponse query(String configFile, SolrParams params) throws IOException, SolrServerException {
        return firstClient(configFile).query(params);
    }

    @Override
    public QueryResponse query(String configFile, QueryRequest request) throws IOException, SolrServerException {
        return request.process(firstClient(configFile));
    }

    @Override
    public QueryResponse query(String configFile, String coreName, SolrParams params) throws IOException, SolrServerException {
        return getSolrClient(configFile, coreName).query(params);
    }

    @Override
    public QueryResponse query(String configFile, String coreName, QueryRequest request) throws IOException, SolrServerException {
        return request.process(getSolrClient(configFile, coreName));
    }

    @Override
    public NamedList<Object> rawQuery(String configFile, String coreName, QueryRequest request) throws IOException, SolrServerException {
        return getSolrClient(configFile, coreName).request(request);
    }

    @Override
    public <T> UpdateResponse add(String configFile, T bean) throws IOException, SolrServerException {
        return add(firstClient(configFile), List.of(bean));
    }

    @Override
    public <T> UpdateResponse add(String configFile, String coreName, T bean) throws IOException, SolrServerException {
        return add(getSolrClient(configFile, coreName), List.of(bean));
    }

    @Override
    public <T> UpdateResponse add(String configFile, Collection<T> beans) throws IOException, SolrServerException {
        return add(firstClient(configFile), beans);
    }

    @Override
    public <T> UpdateResponse add(String configFile, String coreName, Collection<T> beans) throws IOException, SolrServerException {
        return add(getSolrClient(configFile, coreName), beans);
    }

    /** Adds input documents as they are and other objects as beans of {@code @Field}s. */
    private static UpdateResponse add(SolrClient client, Collection<?> beans) throws IOException, SolrServerException {
        // Each object is sent in its own request and the last response is returned. An empty
        // collection returns null, after a commit still runs.
        UpdateResponse response = null;
        for (Object bean : beans) {
            response = bean instanceof SolrInputDocument ? client.add((SolrInputDocument) bean) : client.addBean(bean);
        }
        return visible(client, response);
    }

    @Override
    public UpdateResponse deleteById(String configFile, String id) throws IOException, SolrServerException {
        SolrClient client = firstClient(configFile);
        return visible(client, client.deleteById(id));
    }

    @Override
    public UpdateResponse deleteById(String configFile, String coreName, String id) throws IOException, SolrServerException {
        SolrClient client = getSolrClient(configFile, coreName);
        return visible(client, client.deleteById(id));
    }

    @Override
    public UpdateResponse deleteById(String configFile, String coreName, List<String> ids) throws IOException, SolrServerException {
        SolrClient client = getSolrClient(configFile, coreName);
        return visible(client, client.deleteById(ids));
    }

    @Override
    public UpdateResponse deleteByQuery(String configFile, String query) throws IOException, SolrServerException {
        SolrClient client = firstClient(configFile);
        return visible(client, client.deleteByQuery(query));
    }

    @Override
    public UpdateResponse deleteByQuery(String configFile, String coreName, String query) throws IOException, SolrServerException {
        SolrClient client = getSolrClient(configFile, coreName);
        return visible(client, client.deleteByQuery(query));
    }

    @Override
    public UpdateResponse commit(String configFile) throws IOException, SolrServerException {
        // Unlike writes, commit, optimize and rollback use the client's defaults, which make a
        // hard commit.
        return firstClient(configFile).commit();
    }

    @Override
    public UpdateResponse commit(String configFile, String coreName) throws IOException, SolrServerException {
        return getSolrClient(configFile, coreName).commit();
    }

    @Override
    public UpdateResponse optimize(String configFile) throws IOException, SolrServerException {
        return firstClient(configFile).optimize();
    }

    @Override
    public UpdateResponse optimize(String configFile, String coreName) throws IOException, SolrServerException {
        return getSolrClient(configFile, coreName).optimize();
    }

    @Override
    public UpdateResponse rollback(String configFile) throws IOException, SolrServerException {
        return firstClient(configFile).rollback();
    }

    @Override
    public UpdateResponse rollback(String configFile, String coreName) throws IOException, SolrServerException {
        return getSolrClient(configFile, coreName).rollback();
    }

    /**
     * Empties the core package's index of that name and fills it again from the batch, in the
     * background; {@link #getStatus} tells how far it is.
     */
    @Override
    public Status rebuildIndex(String indexName, Batch<SearchDocument> batch) {
        // The total comes from the batch size; a batch of size 0 makes a Rebuild that is never
        // marked running.
        Rebuild rebuild = new Rebuild(batch.size());
        // The rebuild is registered before the task starts, so getStatus sees it at once.
        rebuilds.put(indexName, rebuild);
        // With no executor given, this runs on the common ForkJoin pool, and the returned Status
        // is the only handle to it.
        CompletableFuture.runAsync(() -> {
            try {
                // Rebuilds always use the container keyed "core", so they fail unless that
                // container is open.
                SolrClient client = getSolrClient("core", indexName);
                // Everything is deleted first, so an abort or a failure leaves the index holding
                // only the chunks added so far.
                client.deleteByQuery("*:*");
                for (List<SearchDocument> documents : batch) {
                    // Abort is checked only between chunks; the chunk in progress finishes first,
                    // and the commit below still runs.
                    if (rebuild.aborted.get()) {
                        break;
                    }
                    client.addBeans(documents);
                    // The count grows by whole chunks, so getDocumentIndexed steps up chunk by
                    // chunk.
                    rebuild.indexed.addAndGet(documents.size());
                }
                client.commit();
            } catch (IOException | SolrServerException | RuntimeException e) {
                logger.error("Rebuilding index [{}] failed: {}", indexName, e.getMessage());
            } finally {
                // The finally block clears running even on failure, so status never stays in
                // progress.
                rebuild.running.set(false);
            }
        });
        return rebuild;
    }

    @Override
    public void abortIndexRebuild(String indexName) {
        Rebuild rebuild = rebuilds.get(indexName);
        if (rebuild != null) {
            // An unknown index name does nothing.
            rebuild.aborted.set(true);
        }
    }

    @Override
    public Status getStatus(String indexName) {
        Rebuild rebuild = rebuilds.get(indexName);
        // An unknown index gets a fresh Rebuild(0): total 0, nothing indexed, not in progress.
        return rebuild == null ? new Rebuild(0) : rebuild;
    }

    private static final class Rebuild implements Status {

        private final long total;
        private final AtomicLong indexed = new AtomicLong();
        private final AtomicBoolean running;
        private final AtomicBoolean aborted = new AtomicBoolean();

        Rebuild(long total) {
            this.total = total;
            // Running starts true only when there is something to index.
            this.running = new AtomicBoolean(total > 0);
        }

        @Override
        public long getTotalDocumentIndex() {
            return total;
        }

        @Override
        public boolean isInProgress() {
            return running.get();
        }

        @Override
        public long getDocumentIndexed() {
            return indexed.get();
        }
    }
}
