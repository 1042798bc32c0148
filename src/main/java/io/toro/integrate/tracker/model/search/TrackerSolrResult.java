/*
 * Ties the generic SearchResult holder to SearchDocument, passing that bean class with the Solr
 * query response and the row count.
 */
package io.toro.integrate.tracker.model.search;

import io.toro.integrate.core.solr.model.search.SearchResult;

import org.apache.solr.client.solrj.response.QueryResponse;

public class TrackerSolrResult extends SearchResult<SearchDocument> {
    public TrackerSolrResult(QueryResponse queryResponse, int rows) {
        super(SearchDocument.class, queryResponse, rows);
    }
}
