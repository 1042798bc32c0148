/*
 * Persists one key/value property of a Document, identified by its owning document together with
 * its key. The setters cut the key and the value to their column lengths, 30 and 100. Equality and
 * hashing use the document's internal id and the key, so a document's property set treats two
 * entries with the same key as duplicates. XML carries only the key and the value.
 */
package io.toro.integrate.tracker.model;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import io.toro.integrate.tracker.model.search.DocumentElement;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@Entity
@Table(name = "toro_tracker_document_property")
@XStreamAlias(value = "document-property")
@XmlRootElement
@XmlAccessorType(XmlAccessType.NONE)
@XmlType(propOrder = {"propertyKey", "propertyValue"})
public class DocumentProperty extends TrackerModel implements TrackerElement, DocumentElement
{
	// Shared property keys; both fit within the 30-character key column.
	public static final String DURATION_KEY = "Duration(ms)";
	public static final String MACHINE_NAME_KEY = "Integrate_Server";

	// First part of the composite key, and the owning side of Document.properties.
	@Id
    @ManyToOne(fetch = FetchType.LAZY, cascade = CascadeType.REFRESH)
    @JoinColumn(name = "internal_id", nullable = false)
    private Document document;

    @Id
    @Column(name = "property_key", unique = false, nullable = false, length = 30)
    private String propertyKey;

    @Column(name = "property_value", unique = false, nullable = false, length = 100)
    private String propertyValue;

	public DocumentProperty()
	{

	}

	// Links to an id-only Document stub. The fields are assigned directly, so values longer than
	// the column limits are not cut here, unlike in the setters.
	public DocumentProperty(String internalId, String propertyKey, String propertyValue) {
        this.document = new Document(internalId);
        this.propertyKey = propertyKey;
        this.propertyValue = propertyValue;
    }

    // Leaves the document null until Document.addDocumentProperty sets it, which must happen
    // before the property goes into a hash set.
    public DocumentProperty(String propertyKey, String propertyValue) {
        this.propertyKey = propertyKey;
        this.propertyValue = propertyValue;
    }

    public Document getDocument()
	{
        return this.document;
	}

    public void setDocument(Document document)
	{
        this.document = document;
	}

    @XmlElement
    public String getPropertyKey()
	{
		return this.propertyKey;
	}

	// A 35-character key keeps its first 30 characters, which fits the column; null and short keys
	// are stored unchanged.
	public void setPropertyKey(String propertyKey)
	{
	    if (propertyKey != null && propertyKey.length() > 30) {
            this.propertyKey = propertyKey.substring(0, 30);
        }
        else {
            this.propertyKey = propertyKey;
        }
	}

    @XmlElement
    public String getPropertyValue()
	{
		return this.propertyValue;
	}

	public void setPropertyValue(String propertyValue)
	{
        // A 120-character value keeps its first 100 characters; null is stored as is.
        if (propertyValue != null && propertyValue.length() > 100) {
            this.propertyValue = propertyValue.substring(0, 100);
        }
        else {
            this.propertyValue = propertyValue;
        }
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof DocumentProperty)) return false;

		DocumentProperty that = (DocumentProperty) o;

        // When this side has a document with an id, the other side must have a document with an
        // equal id. Otherwise the other side's document must be null. Two different stub Documents
        // for "X" therefore compare equal, and the keys then decide.
        if (getDocument() != null && getDocument().getInternalId() != null ? that.getDocument() == null || !getDocument().getInternalId().equals(that.getDocument().getInternalId()) : that.getDocument() != null) return false;
		return getPropertyKey() != null ? getPropertyKey().equals(that.getPropertyKey()) : that.getPropertyKey() == null;

	}

	@Override
	public int hashCode() {
		// The hash combines the document's hash and the key's hash with the usual factor of 31, so
		// changing either while the property sits in a set makes it impossible to find.
		int result = getDocument() != null ? getDocument().hashCode() : 0;
		result = 31 * result + (getPropertyKey() != null ? getPropertyKey().hashCode() : 0);
		return result;
	}

	@Override
	public String toString()
	{
		// Leaves out the document to avoid recursing back through Document.toString.
		return "DocumentProperty{" +
				"propertyKey='" + propertyKey + '\'' +
				", propertyValue='" + propertyValue + '\'' +
				'}';
	}

    @Override
    public void accept(TrackerVisitor visitor) {
        visitor.visit(this);
    }
}
