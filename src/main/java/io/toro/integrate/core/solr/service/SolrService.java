/*
 * Declares a Solr access service keyed by a configuration file name, with lifecycle calls tied to
 * an ESBPackage, client lookup, and query, add, delete, commit, optimize and rollback operations.
 * Most data operations have an overload that also names a core. It extends
 * SearchReindexingService, so the same object also rebuilds indexes and reports their status. Each
 * query, write, commit, optimize and rollback method declares SolrJ's IOException and
 * SolrServerException, and the write-side methods return SolrJ UpdateResponse objects.
 */
package io.toro.integrate.core.solr.service;

import io.toro.integrate.core.esbpackage.model.ESBPackage;

import java.io.IOException;
import java.util.Collection;
import java.util.List;

import org.apache.solr.client.solrj.SolrClient;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.request.QueryRequest;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.client.solrj.response.UpdateResponse;
import org.apache.solr.common.params.SolrParams;
import org.apache.solr.common.util.NamedList;

/**
 * Deprecated service which provide access to Solr pool of instances.
 */
@Deprecated
public interface SolrService extends SearchReindexingService {

    String INVOKE_MONITOR = "invoke_monitor";

    String TRACKER = "tracker";

    /**
     * start and stop take an ESBPackage together with a configuration file name.
     */
    void start(ESBPackage esbPackage, String configFile);

    void stop(ESBPackage esbPackage, String configFile);

    /**
     * Unlike stop, this takes no package or file, so it acts on the service as a whole.
     */
    void destroy();

    /**
     * Exposes a SolrJ client chosen by configuration file and name, for requests this interface
     * does not declare.
     */
    SolrClient getSolrClient(String configFile, String name);

// ------------------------------ QUERY ------------------------------

    QueryResponse query(String configFile, SolrParams params) throws IOException, SolrServerException;

    /**
     * Accepts a prebuilt QueryRequest instead of plain parameters, for callers that need
     * request-level settings.
     */
    QueryResponse query(String configFile, QueryRequest request) throws IOException, SolrServerException;

    QueryResponse query(String configFile, String coreName, SolrParams params) throws IOException, SolrServerException;

    QueryResponse query(String configFile, String coreName, QueryRequest request) throws IOException, SolrServerException;

    /**
     * Returns the response as an untyped NamedList rather than a parsed QueryResponse, and its
     * only form requires a core name.
     */
    NamedList<Object> rawQuery(String configFile, String coreName, QueryRequest request) throws IOException, SolrServerException;

// ------------------------------ ADD ------------------------------

    <T> UpdateResponse add(String configFile, T bean) throws IOException, SolrServerException;

    <T> UpdateResponse add(String configFile, String coreName, T bean) throws IOException, SolrServerException;

    <T> UpdateResponse add(String configFile, Collection<T> beans) throws IOException, SolrServerException;

    <T> UpdateResponse add(String configFile, String coreName, Collection<T> beans) throws IOException, SolrServerException;

// ------------------------------ DELETE ------------------------------

    UpdateResponse deleteById(String configFile, String id) throws IOException, SolrServerException;

    UpdateResponse deleteById(String configFile, String coreName, String id) throws IOException, SolrServerException;

    /**
     * Deletes several documents in one call; this list form exists only with a core name.
     */
    UpdateResponse deleteById(String configFile, String coreName, List<String> ids) throws IOException, SolrServerException;

    /**
     * Removes every document matching a Solr query string instead of a single id.
     */
    UpdateResponse deleteByQuery(String configFile, String query) throws IOException, SolrServerException;

    UpdateResponse deleteByQuery(String configFile, String coreName, String query) throws IOException, SolrServerException;

// ------------------------------ COMMIT ------------------------------

    UpdateResponse commit(String configFile) throws IOException, SolrServerException;

    UpdateResponse commit(String configFile, String coreName) throws IOException, SolrServerException;

// ------------------------------ OPTIMIZE ------------------------------

    UpdateResponse optimize(String configFile) throws IOException, SolrServerException;

    UpdateResponse optimize(String configFile, String coreName) throws IOException, SolrServerException;

// ------------------------------ ROLLBACK ------------------------------

    UpdateResponse rollback(String configFile) throws IOException, SolrServerException;

    /**
     * In Solr, a rollback discards changes not yet committed, so it has effect only before the
     * matching commit.
     */
    UpdateResponse rollback(String configFile, String coreName) throws IOException, SolrServerException;
}
