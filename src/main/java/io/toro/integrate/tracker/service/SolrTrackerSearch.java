/*
 * Runs the tracker's searches, facet counts, autocomplete, indexing and deletes against one Solr
 * core of the core package, through the shared SolrService. Every public search builds a SolrQuery
 * and hands it to run, which sends it and wraps both the response and the row count into a
 * TrackerSolrResult. Any failure is rethrown as a ToroException. Indexing builds a SearchDocument
 * from a Document plus the text of its indexable states. Re-indexing by element collection first
 * reloads each document through the lookup function given to the constructor.
 */
package io.toro.integrate.tracker.service;

import io.toro.integrate.core.exception.ToroException;
import io.toro.integrate.core.solr.model.search.ESBSolrQuery;
import io.toro.integrate.core.solr.model.search.SearchResult;
import io.toro.integrate.core.solr.service.SolrService;
import io.toro.integrate.tracker.model.Document;
import io.toro.integrate.tracker.model.DocumentState;
import io.toro.integrate.tracker.model.DocumentType;
import io.toro.integrate.tracker.model.search.DocumentElementsCollection;
import io.toro.integrate.tracker.model.search.SearchDocument;
import io.toro.integrate.tracker.model.search.TrackerSolrResult;
import io.toro.integrate.tracker.web.model.SearchModel;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.response.FacetField;
import org.apache.solr.client.solrj.util.ClientUtils;

/**
 * Searches and indexes the tracked documents in the core package's {@code tracker} Solr core.
 */
@SuppressWarnings("deprecation")
public class SolrTrackerSearch implements TrackerSearch {

    /**
     * Every query, add and delete in this class goes to the TRACKER core of this package, so all
     * of them share one index.
     */
    private static final String CORE_PACKAGE = "core";

    private final SolrService solrService;
    /**
     * Only indexDocumentElements uses this lookup, to turn a collection's internal id back into
     * the full stored document.
     */
    private final Function<String, Document> documents;

    /** @param documents finds a stored document by its id, to index it again whole */
    public SolrTrackerSearch(SolrService solrService, Function<String, Document> documents) {
        this.solrService = solrService;
        this.documents = documents;
    }

    /** Newest first, paged; each filter matches any of its values, the dates the time received. */
    @Override
    public TrackerSolrResult search(SearchModel searchModel) throws ToroException {
        // A null or empty search text becomes the match-all query, so the filters and the date
        // range alone decide which documents come back.
        SolrQuery query = new SolrQuery(searchModel.getSearchQuery() == null || searchModel.getSearchQuery().isEmpty()
                ? "*:*" : searchModel.getSearchQuery());
        String[][] filters = searchModel.getFilters();
        // Filter i is paired by position with field name i, so getFilters and getFilterFields in
        // SearchModel must keep the same order and length.
        for (int i = 0; i < filters.length; i++) {
            String field = SearchModel.getFilterFields()[i];
            if (filters[i] != null && filters[i].length > 0) {
                // For example, stateName values {"Done", "New"} give one filter query
                // "stateName:Done OR stateName:New". Separate filter queries must all match, so
                // fields are ANDed while the values within one field are ORed.
                query.addFilterQuery(Arrays.stream(filters[i]).map(value -> field + ":"
                        + ClientUtils.escapeQueryChars(value)).collect(Collectors.joining(" OR ")));
            }
        }
        // A missing start or end date arrives as "*", so the range is open on that side, and with
        // neither date every time received matches.
        query.addFilterQuery("timeReceived:[" + searchModel.getStartDateString() + " TO " + searchModel.getEndDateString() + "]");
        // Pages count from 1: page 3 with a page size of 10 skips 20 rows. SearchModel never lets
        // page drop below 1, so the offset is never negative.
        query.setStart((searchModel.getPage() - 1) * searchModel.getPageSize());
        query.setRows(searchModel.getPageSize());
        query.setSort("timeReceived", SolrQuery.ORDER.desc);
        return run(query);
    }

    private TrackerSolrResult run(SolrQuery query) throws ToroException {
        try {
            // Queries built without setRows, such as the plain text and facet searches, pass 10 as
            // the row count to the result.
            return new TrackerSolrResult(solrService.query(CORE_PACKAGE, SolrService.TRACKER, query),
                    query.getRows() == null ? 10 : query.getRows());
        } catch (IOException | SolrServerException | RuntimeException e) {
            throw new ToroException("Unable to search the tracker: " + e.getMessage(), e);
        }
    }

    @Override
    public TrackerSolrResult search(String searchText) throws ToroException {
        return run(new SolrQuery(searchText));
    }

    /** A query, with the counts of the values of the facet fields. */
    @Override
    public TrackerSolrResult search(String field, String... searchText) throws ToroException {
        // The first argument is used as the query string, and every further argument is added as a
        // facet field whose value counts come back in the response.
        SolrQuery query = new SolrQuery(field);
        query.setFacet(true);
        query.addFacetField(searchText);
        return run(query);
    }

    @Override
    public SearchResult search(SolrQuery query) throws ToroException {
        return run(query);
    }

    /** @return the values of the text that start with the word, most frequent first */
    @Override
    public String[] autocomplete(String word) throws ToroException {
        SolrQuery query = new SolrQuery("*:*");
        // Zero rows means no documents are returned, only the facet counts on the text field.
        query.setRows(0);
        query.setFacet(true);
        query.addFacetField("text");
        // The word is lowercased before it is used as the prefix, so "Inv" and "inv" give the same
        // suggestions.
        query.setFacetPrefix(word.toLowerCase());
        // A minimum count of 1 drops terms that match no document.
        query.setFacetMinCount(1);
        FacetField text = run(query).getQueryResponse().getFacetField("text");
        // When the response has no text facet, the result is an empty array rather than null.
        return text == null ? new String[0] : text.getValues().stream().map(FacetField.Count::getName).toArray(String[]::new);
    }

    @Override
    public ESBSolrQuery getQuery(String documentType) {
        ESBSolrQuery query = new ESBSolrQuery("*:*");
        // The escaped type id is wrapped in quotes, so only documents whose documentTypeId matches
        // that value are kept under the match-all query.
        query.addFilterQuery("documentTypeId:\"" + ClientUtils.escapeQueryChars(documentType) + "\"");
        return query;
    }

    /** Indexes the document with the content of its states that are to be indexed. */
    @Override
    public void indexDocument(Document document) throws ToroException {
        SearchDocument searchDocument = new SearchDocument(document);
        for (DocumentState state : document.getStates()) {
            // A state contributes only when it has content, that content is flagged for indexing,
            // and its bytes are present. Any other state adds nothing to the search text.
            if (state.getContent() != null && state.getContent().isIndex() && state.getContent().getContent() != null) {
                // The content bytes are decoded as UTF-8, and each state's text is added
                // separately to the document's content list.
                searchDocument.getDocContent().add(new String(state.getContent().getContent(), StandardCharsets.UTF_8));
            }
        }
        try {
            solrService.add(CORE_PACKAGE, SolrService.TRACKER, searchDocument);
        } catch (IOException | SolrServerException e) {
            // Unlike run, only IOException and SolrServerException are wrapped here, so a runtime
            // failure from the add reaches the caller unchanged.
            throw new ToroException("Unable to index document " + document.getInternalId() + ": " + e.getMessage(), e);
        }
    }

    /** Indexes the documents of the element collections again, whole, as they are stored now. */
    @Override
    public void indexDocumentElements(DocumentElementsCollection docElems, DocumentElementsCollection... moreDocElemCollections)
            throws ToroException {
        // Only the internal id of each collection is used: the document is loaded again and
        // indexed whole. An exception on one document stops the rest of the collections from being
        // indexed.
        indexDocument(documents.apply(docElems.getInternalId()));
        for (DocumentElementsCollection more : moreDocElemCollections) {
            indexDocument(documents.apply(more.getInternalId()));
        }
    }

    @Override
    public void deleteDocument(String id) throws ToroException {
        // The id is escaped, so characters that Solr treats as query syntax are matched literally
        // and the delete targets that id.
        delete("internalId:" + ClientUtils.escapeQueryChars(id));
    }

    @Override
    public void deleteDocumentType(DocumentType documentType) throws ToroException {
        delete("documentTypeId:" + ClientUtils.escapeQueryChars(documentType.getDocTypeId()));
    }

    private void delete(String query) throws ToroException {
        try {
            solrService.deleteByQuery(CORE_PACKAGE, SolrService.TRACKER, query);
        } catch (IOException | SolrServerException e) {
            throw new ToroException("Unable to delete from the tracker index: " + e.getMessage(), e);
        }
    }
}
