/*
 * Declares one search operation that runs a SolrJ query and returns a SearchResult, or fails with
 * ToroException.
 */
package io.toro.integrate.core.solr.search;

import io.toro.integrate.core.exception.ToroException;
import io.toro.integrate.core.solr.model.search.SearchResult;

import org.apache.solr.client.solrj.SolrQuery;

public interface SolrSearch {
	SearchResult search(SolrQuery query) throws ToroException;
}
