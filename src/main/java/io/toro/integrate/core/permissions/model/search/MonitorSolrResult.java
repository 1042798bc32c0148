package io.toro.integrate.core.permissions.model.search;

import io.toro.integrate.core.solr.model.search.SearchResult;

import org.apache.solr.client.solrj.response.QueryResponse;

/**
 * A wrapper around the {@link io.toro.integrate.core.solr.model.search.SearchResult} class for
 * Solr queries on Monitor data.
 */
public class MonitorSolrResult extends SearchResult<ServiceInvoke> {

    /**
     * Passing ServiceInvoke.class makes the base class map each result to a ServiceInvoke. rows is
     * passed through unchanged.
     */
    public MonitorSolrResult(QueryResponse queryResponse, Integer rows) {
        super(ServiceInvoke.class, queryResponse, rows);
    }
}
