/*
 * Declares search over tracked documents on top of the inherited SolrSearch and TrackerIndexer
 * contracts: three search overloads returning a TrackerSolrResult, word autocompletion, and a
 * query built for a document type; each search and autocomplete may throw ToroException.
 */
package io.toro.integrate.tracker.service;

import io.toro.integrate.core.exception.ToroException;
import io.toro.integrate.core.solr.model.search.ESBSolrQuery;
import io.toro.integrate.core.solr.search.SolrSearch;
import io.toro.integrate.core.solr.search.TrackerIndexer;
import io.toro.integrate.tracker.model.search.TrackerSolrResult;
import io.toro.integrate.tracker.web.model.SearchModel;

public interface TrackerSearch extends SolrSearch, TrackerIndexer {
    TrackerSolrResult search(SearchModel searchModel) throws ToroException;

    TrackerSolrResult search(String searchText) throws ToroException;

    TrackerSolrResult search(String field, String... searchText) throws ToroException;

    String[] autocomplete(String word) throws ToroException;

    ESBSolrQuery getQuery(String documentType);
}
