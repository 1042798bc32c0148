/*
 * Stores tracked documents and their parts through JPA and keeps the tracker search index in step.
 * Each write runs in its own transaction through inTransaction; after that call returns, the
 * document is read back with getDocument and indexed again. Index failures are logged and never
 * undo the stored change. The search object gets getDocument as its loader, and logTrackerElement
 * routes each kind of tracker element to the matching add method.
 */
package io.toro.integrate.tracker.service;

import io.toro.integrate.common.orm.EntityTransactions;
import io.toro.integrate.common.Batch;
import io.toro.integrate.core.exception.ToroException;
import io.toro.integrate.core.solr.service.SolrService;
import io.toro.integrate.core.util.ESBLogger;
import io.toro.integrate.tracker.model.Document;
import io.toro.integrate.tracker.model.DocumentLog;
import io.toro.integrate.tracker.model.DocumentProperty;
import io.toro.integrate.tracker.model.DocumentRelationship;
import io.toro.integrate.tracker.model.DocumentState;
import io.toro.integrate.tracker.model.DocumentType;
import io.toro.integrate.tracker.model.TrackerElement;
import io.toro.integrate.tracker.model.TrackerVisitor;
import io.toro.integrate.tracker.model.search.SearchDocument;

import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;

/**
 * The tracked documents in the program's own database, with their type, states (content
 * gzipped), logs, properties and relationships; each change is indexed again in the tracker index.
 */
@SuppressWarnings("deprecation")
public class JpaTrackerService implements TrackerService {

    private static final ESBLogger logger = new ESBLogger(JpaTrackerService.class);

    private final EntityManagerFactory entityManagerFactory;
    private final SolrService solrService;
    private final TrackerSearch trackerSearch;

    public JpaTrackerService(EntityManagerFactory entityManagerFactory, SolrService solrService) {
        this.entityManagerFactory = entityManagerFactory;
        this.solrService = solrService;
        // getDocument is passed as the loader, so the search side reads documents through this
        // class's transactions.
        this.trackerSearch = new SolrTrackerSearch(solrService, this::getDocument);
    }

    public TrackerSearch getTrackerSearch() {
        return trackerSearch;
    }

    /**
     * Every database access goes through here, and each call is a separate transaction, so a
     * method that calls it twice or in a loop is not atomic as a whole.
     */
    private <T> T inTransaction(Function<EntityManager, T> work) {
        return EntityTransactions.inTransaction(entityManagerFactory, work);
    }

    /**
     * Indexes the document as the database now holds it rather than the object passed in; a
     * missing document is skipped, and a ToroException is only logged.
     */
    private void index(String internalId) {
        try {
            Document document = getDocument(internalId);
            if (document != null) {
                trackerSearch.indexDocument(document);
            }
        } catch (ToroException e) {
            logger.error("Unable to index tracker document [{}]: {}", internalId, e.getMessage());
        }
    }

    /** Saves the document's type when it is new, then the document with its states, logs and properties. */
    @Override
    public void addDocument(Document document) {
        inTransaction(manager -> {
            // A type that is already stored replaces the one on the document, so the same type id
            // is never persisted twice; a new type is persisted before the document that refers to
            // it.
            DocumentType type = manager.find(DocumentType.class, document.getDocumentType().getDocTypeId());
            if (type == null) {
                manager.persist(document.getDocumentType());
            } else {
                document.setDocumentType(type);
            }
            // A document already stored under the same internal id is merged over, so adding it
            // twice updates it instead of failing on the key.
            if (manager.find(Document.class, document.getInternalId()) != null) {
                return manager.merge(document);
            }
            manager.persist(document);
            return document;
        });
        index(document.getInternalId());
    }

    /** Adds an element of a stored document in place of its stub document, then indexes the document. */
    private void addToDocument(String internalId, Consumer<Document> attach, Object element) {
        inTransaction(manager -> {
            Document document = manager.find(Document.class, internalId);
            if (document == null) {
                // Thrown before the element is persisted, so nothing is stored and the index is
                // not touched.
                throw new IllegalArgumentException("No tracker document " + internalId);
            }
            // The element is linked to the managed document before it is persisted, so it points
            // to the stored row rather than to the copy the caller built.
            attach.accept(document);
            manager.persist(element);
            return element;
        });
        index(internalId);
    }

    @Override
    public void addDocumentState(DocumentState documentState) {
        addToDocument(documentState.getDocument().getInternalId(), document -> {
            documentState.setDocument(document);
            // The document's stateName follows the most recently added state.
            document.setStateName(documentState.getStateName());
        }, documentState);
    }

    @Override
    public void addDocumentLog(DocumentLog log) {
        addToDocument(log.getDocument().getInternalId(), log::setDocument, log);
    }

    @Override
    public void addDocumentProperty(DocumentProperty documentProperty) {
        addToDocument(documentProperty.getDocument().getInternalId(), documentProperty::setDocument, documentProperty);
    }

    @Override
    public void addDocumentProperties(List<DocumentProperty> properties) {
        // Each property goes through its own transaction and indexing, so a failure part way
        // through leaves the earlier properties stored.
        properties.forEach(this::addDocumentProperty);
    }

    @Override
    public void addDocumentRelationship(DocumentRelationship relationship) {
        inTransaction(manager -> {
            manager.persist(relationship);
            return relationship;
        });
        // Both the parent and the child document are indexed again once the relationship is
        // stored.
        index(relationship.getParentDocument());
        index(relationship.getChildDocument());
    }

    @Override
    public List<Document> getDocumentsFromDocumentType(String document) {
        return inTransaction(manager -> manager.createQuery("select d from Document d where d.documentType.docTypeId = :type",
                Document.class).setParameter("type", document).getResultList());
    }

    /** @return the document with its states, logs, properties and relationships, or null */
    @Override
    public Document getDocument(String documentId) {
        // A null id returns null without opening a transaction.
        return documentId == null ? null : inTransaction(manager -> manager.find(Document.class, documentId));
    }

    @Override
    public void updateDocument(Document document) {
        inTransaction(manager -> manager.merge(document));
        index(document.getInternalId());
    }

    @Override
    public void deleteDocument(String documentId) {
        inTransaction(manager -> {
            Document document = manager.find(Document.class, documentId);
            if (document != null) {
                // Deleting an id that is not stored changes nothing in the database, but the index
                // removal below still runs.
                manager.remove(document);
            }
            return document;
        });
        try {
            trackerSearch.deleteDocument(documentId);
        } catch (ToroException e) {
            logger.error("Unable to remove tracker document [{}] from the index: {}", documentId, e.getMessage());
        }
    }

    @Override
    public void addDocumentType(DocumentType documentType) {
        // Merge stores a new type or overwrites a stored one with the same id.
        inTransaction(manager -> manager.merge(documentType));
    }

    @Override
    public List<DocumentType> getDocumentTypes() {
        return inTransaction(manager -> manager.createQuery("select t from DocumentType t", DocumentType.class).getResultList());
    }

    @Override
    public DocumentType getDocumentType(String documentType) {
        return documentType == null ? null : inTransaction(manager -> manager.find(DocumentType.class, documentType));
    }

    @Override
    public void deleteDocumentType(DocumentType documentType) {
        inTransaction(manager -> {
            DocumentType found = manager.find(DocumentType.class, documentType.getDocTypeId());
            if (found != null) {
                manager.remove(found);
            }
            return found;
        });
        try {
            trackerSearch.deleteDocumentType(documentType);
        } catch (ToroException e) {
            logger.error("Unable to remove document type [{}] from the index: {}", documentType.getDocTypeId(), e.getMessage());
        }
    }

    @Override
    public DocumentState getDocumentState(Integer documentStateId) {
        return documentStateId == null ? null : inTransaction(manager -> {
            DocumentState state = manager.find(DocumentState.class, documentStateId);
            if (state != null && state.getContent() != null) {
                // The content's getter is called while the entity manager is open, so the content
                // is loaded before the state is returned; the value itself is discarded.
                state.getContent().getContent();
            }
            return state;
        });
    }

    /** Indexes again, in the background, the documents received between the dates. */
    @Override
    public void rebuildIndexes(Date beginningDate, Date endingDate) {
        // Documents are read in one transaction and turned into search documents; JPQL between
        // includes both dates.
        List<SearchDocument> found = inTransaction(manager -> manager.createQuery(
                "select d from Document d where d.timeReceived between :from and :to", Document.class)
                .setParameter("from", beginningDate).setParameter("to", endingDate).getResultList())
                .stream().map(SearchDocument::new).collect(Collectors.toList());
        // The batch holds a single chunk with every document found, and size() counts documents,
        // not chunks.
        solrService.rebuildIndex(SolrService.TRACKER, new Batch<SearchDocument>() {
            @Override
            public long size() {
                return found.size();
            }

            @Override
            public Iterator<List<SearchDocument>> iterator() {
                return List.of(found).iterator();
            }
        });
    }

    @Override
    public void abortIndex() {
        solrService.abortIndexRebuild(SolrService.TRACKER);
    }

    /** Adds each element that the tracker element holds; the document is the one with the id given. */
    @Override
    public void logTrackerElement(String pipelineName, TrackerElement trackerElement) {
        // The visitor sends each element to the add method for its kind, so a state, log or
        // property still needs its stored document while a type is merged on its own.
        trackerElement.accept(new TrackerVisitor() {
            @Override
            public void visit(DocumentState documentState) {
                addDocumentState(documentState);
            }

            @Override
            public void visit(DocumentType documentType) {
                addDocumentType(documentType);
            }

            @Override
            public void visit(DocumentLog documentLog) {
                addDocumentLog(documentLog);
            }

            @Override
            public void visit(DocumentProperty documentProperty) {
                addDocumentProperty(documentProperty);
            }
        });
    }
}
