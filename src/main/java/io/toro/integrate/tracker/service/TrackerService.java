/*
 * Declares the persistence operations of the tracker: adding, reading, updating and deleting
 * documents and document types, recording states, properties, relationships and logs against
 * documents, and logging a TrackerElement under a pipeline name. Index maintenance is exposed too,
 * as a rebuild over a date range and an abort.
 */
package io.toro.integrate.tracker.service;

import io.toro.integrate.tracker.model.Document;
import io.toro.integrate.tracker.model.DocumentLog;
import io.toro.integrate.tracker.model.DocumentProperty;
import io.toro.integrate.tracker.model.DocumentRelationship;
import io.toro.integrate.tracker.model.DocumentState;
import io.toro.integrate.tracker.model.DocumentType;
import io.toro.integrate.tracker.model.TrackerElement;

import java.util.Date;
import java.util.List;

public interface TrackerService {
    void addDocument(Document TrackerDocument);

    List<Document> getDocumentsFromDocumentType(String document);

    Document getDocument(String documentId);

    void updateDocument(Document TrackerDocument);

    void deleteDocument(String documentId);

    void addDocumentType(DocumentType documentType);

    List<DocumentType> getDocumentTypes();

    DocumentType getDocumentType(String documentType);

    void deleteDocumentType(DocumentType documentType);

    void addDocumentState(DocumentState documentState);

    DocumentState getDocumentState(Integer documentStateId);

    void addDocumentProperty(DocumentProperty documentProperty);

    /**
     * Batch form of addDocumentProperty, taking the whole list in one call.
     */
    void addDocumentProperties(List<DocumentProperty> properties);

    void addDocumentRelationship(DocumentRelationship relationship);

    void addDocumentLog(DocumentLog log);

    /**
     * Takes the start and end of the date range whose indexes are rebuilt.
     */
    void rebuildIndexes(Date beginningDate, Date endingDate);

    void abortIndex();

    void logTrackerElement(String pipelineName, TrackerElement trackerElement);
}
