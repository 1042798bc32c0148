/*
 * Declares rebuilding a named index from a batch of search documents, aborting that rebuild, and
 * reading its progress through the nested Status counters.
 */
package io.toro.integrate.core.solr.service;

import io.toro.integrate.common.Batch;
import io.toro.integrate.tracker.model.search.SearchDocument;

public interface SearchReindexingService {

    Status rebuildIndex(String indexName, Batch<SearchDocument> batch);

    void abortIndexRebuild(String indexName);

    Status getStatus(String indexName);

    interface Status {
        long getTotalDocumentIndex();

        boolean isInProgress();

        long getDocumentIndexed();
    }
}
