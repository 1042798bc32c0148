/*
 * Persists one link between a parent and a child document. Each end is stored as a plain
 * internal-id string, and together the two form the composite key. Equality and hashing use both
 * ids, so each parent-child pair appears once in a set. Document reads these links through its
 * childDocuments and parentDocuments sets and turns them into id lists.
 */
package io.toro.integrate.tracker.model;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import io.toro.integrate.tracker.model.search.DocumentElement;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.Table;

@Entity
@Table(name = "toro_tracker_document_relationship")
@XStreamAlias(value = "document-relationship")
public class DocumentRelationship extends TrackerModel implements DocumentElement {

    /**
     * Holds the parent's internal id as a String, not a Document entity; the join column names the
     * document table's internal_id column.
     */
    @Id
    @JoinColumn(name = "parent_internal_id", referencedColumnName = "internal_id", table = "toro_tracker_document", nullable = false)
    private String parentDocument;

    @Id
    @JoinColumn(name = "child_internal_id", referencedColumnName = "internal_id", table = "toro_tracker_document", nullable = false)
    private String childDocument;

    public DocumentRelationship() {
    }

    /**
     * The arguments are ordered parent then child; swapping them reverses the link.
     */
    public DocumentRelationship(String parentInternalId, String childInternalId) {
        this.parentDocument = parentInternalId;
        this.childDocument = childInternalId;
    }

    public String getParentDocument() {
        return parentDocument;
    }

    public void setParentDocument(String parentDocument) {
        this.parentDocument = parentDocument;
    }

    public String getChildDocument() {
        return childDocument;
    }

    public void setChildDocument(String childDocument) {
        this.childDocument = childDocument;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof DocumentRelationship)) return false;

        DocumentRelationship that = (DocumentRelationship) o;

        // Null-safe comparison of both ids, so (null, "B") equals another (null, "B").
        if (childDocument != null ? !childDocument.equals(that.childDocument) : that.childDocument != null)
            return false;
        if (parentDocument != null ? !parentDocument.equals(that.parentDocument) : that.parentDocument != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, which keeps the equals/hashCode
        // contract.
        int result = parentDocument != null ? parentDocument.hashCode() : 0;
        result = 31 * result + (childDocument != null ? childDocument.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "DocumentRelationship{" +
                "parentDocument=" + parentDocument +
                ", childDocument='" + childDocument + '\'' +
                '}';
    }
}
