/*
 * Declares how tracker documents enter and leave a search index: by single document or by element
 * collections, and by deleting one id or a whole document type.
 */
package io.toro.integrate.core.solr.search;

import io.toro.integrate.core.exception.ToroException;
import io.toro.integrate.tracker.model.Document;
import io.toro.integrate.tracker.model.DocumentType;
import io.toro.integrate.tracker.model.search.DocumentElementsCollection;

public interface TrackerIndexer {
	void indexDocument(Document document) throws ToroException;
	/**
	 * The first collection is a required parameter, so every call passes at least one collection.
	 */
	void indexDocumentElements(DocumentElementsCollection docElems,
			DocumentElementsCollection... moreDocElemCollections)
			throws ToroException;

	void deleteDocument(String id) throws ToroException;
	void deleteDocumentType(DocumentType documentType) throws ToroException;

}
