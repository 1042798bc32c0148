/*
 * Groups DocumentElement instances under one internalId. Every static of factory copies the
 * supplied elements into a fresh ArrayList, so the holder owns a mutable list that addElement can
 * grow. getElements returns that same list, so callers who modify it change the holder.
 */
package io.toro.integrate.tracker.model.search;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

/**
 * Overall holder for the DocumentElement related to a Document
 */
public class DocumentElementsCollection {

    private final String                  internalId;
    private final Collection<DocumentElement> elements;

    private DocumentElementsCollection(String internalId, Collection<DocumentElement> elements) {
        this.internalId = internalId;
        this.elements = elements;
    }

    /**
     * The first element is stored ahead of the varargs, so of(id, a, b, c) holds a, b and c in
     * that order. A null or empty varargs array leaves only the first element.
     */
    public static DocumentElementsCollection of(String internalId,
                                                DocumentElement initial,
                                                DocumentElement... elements) {
        Collection<DocumentElement> collection = new ArrayList<>();

        collection.add(initial);

        if (elements != null && elements.length > 0) {
            collection.addAll(Arrays.asList(elements));

        }

        return of(internalId, collection);
    }

    /**
     * Starts empty. The delegate copies into a new ArrayList, so the result stays mutable even
     * though its source is the shared immutable empty list.
     */
    public static DocumentElementsCollection of(String internalId) {
        return of(internalId, Collections.EMPTY_LIST);

    }

    public static DocumentElementsCollection of(String internalId,
                                                Collection<DocumentElement> elements) {
        Collection<DocumentElement> collection = new ArrayList<>(elements);
        return new DocumentElementsCollection(internalId, collection);
    }


    /**
     * A null element is ignored rather than stored. Returning this lets calls be chained.
     */
    public DocumentElementsCollection addElement(DocumentElement element) {
        if (element != null) {
            elements.add(element);
        }

        return this;
    }


    public Collection<DocumentElement> getElements() {
        return elements;
    }

    public String getInternalId() {
        return internalId;
    }


    public int size() {
        if (elements == null) {
            return 0;
        }
        return elements.size();
    }


}
