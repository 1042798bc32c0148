/*
 * Persists and serialises one tracked document, stored in a table keyed by a caller-assigned
 * internal id. It holds header fields plus eagerly loaded child sets of log entries, properties,
 * states and parent/child relationships. JAXB writes only the @XmlElement getters, in the
 * propOrder listed, and XStream uses the "document" alias. Children are attached through the add*
 * methods, which set each child's document link before adding it. That order matters because every
 * child set is mappedBy the child's own field, so the child side holds the join column.
 * Relationship sets reach XML only as lists of ids.
 */
package io.toro.integrate.tracker.model;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.sql.Timestamp;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.Table;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import org.hibernate.annotations.BatchSize;

@Entity
@Table(name = "toro_tracker_document")
@XmlRootElement
@XStreamAlias(value = "document")
@XmlAccessorType(XmlAccessType.NONE)
@XmlType(propOrder = {"internalId", "externalId", "documentType", "stateName",
        				"senderId", "receiverId", "userName", "timeReceivedLong", "properties", "states", "parentDocumentIds", "childDocumentIds", "logMessages"})
public class Document extends TrackerModel
{
	// Primary key with no generator, so it must be set, for example through the one-argument
	// constructor, before the entity is persisted.
	@Id
	@Column(name = "internal_id", nullable = false, length = 40)
	private String internalId;

	@Column(name = "external_id", unique = false, nullable = false, length = 40)
    private String externalId;

    // Only REFRESH cascades here, so persisting a document does not persist a new DocumentType;
    // the referenced type row must already exist.
    @ManyToOne(cascade = CascadeType.REFRESH)
    @JoinColumn(name = "doc_type_id", unique = false, nullable = false)
    private DocumentType documentType;

    @Column(name = "state_name", unique = false, nullable = false, length = 40)
    private String stateName;

    @Column(name = "sender_id", unique = false, nullable = false, length = 255)
    private String senderId;

    @Column(name = "receiver_id", unique = false, nullable = false, length = 255)
    private String receiverId;

    @Column(name = "user_name", unique = false, nullable = false, length = 150)
    private String userName;

    // Defaults to the time the object is built; loading from the database overwrites it with the
    // stored value.
    @Column(name = "time_received", unique = false, nullable = false)
    private Timestamp timeReceived = new Timestamp(System.currentTimeMillis());

    // With orphanRemoval, removing an entry from this set deletes its row. Rows load sorted by
    // timeReceived, and LinkedHashSet keeps that order.
    @OneToMany(mappedBy = "document", cascade = CascadeType.ALL, orphanRemoval = true, fetch = FetchType.EAGER)
    @OrderBy(value = "timeReceived")
    @BatchSize(size = 100)
    private Set<DocumentLog> logMessages = new LinkedHashSet<>();

    // Loaded sorted by key. Entries hash on their document and key, so an entry must not change
    // document or key while it is in this set.
    @OneToMany(mappedBy = "document", cascade = CascadeType.ALL, orphanRemoval = true, fetch = FetchType.EAGER)
    @OrderBy(value = "propertyKey")
    @BatchSize(size = 100)
    private Set<DocumentProperty> properties = new LinkedHashSet<>();

    @OneToMany(mappedBy = "document", cascade = CascadeType.ALL, orphanRemoval = true, fetch = FetchType.EAGER)
    @OrderBy(value = "timeReceived")
    @BatchSize(size = 100)
    private Set<DocumentState> states = new LinkedHashSet<>();

    // Relationships whose parentDocument matches this document, that is, the links to its
    // children.
    @OneToMany(mappedBy = "parentDocument", cascade = CascadeType.ALL, orphanRemoval = true, fetch = FetchType.EAGER)
    @BatchSize(size = 100)
    private Set<DocumentRelationship> childDocuments = new LinkedHashSet<>();

    // Relationships whose childDocument matches this document, that is, the links to its parents.
    @OneToMany(mappedBy = "childDocument", cascade = CascadeType.ALL, orphanRemoval = true, fetch = FetchType.EAGER)
    @BatchSize(size = 100)
    private Set<DocumentRelationship> parentDocuments = new LinkedHashSet<>();

    public Document()
    {

    }

    // Builds a stub that holds only the id; DocumentLog and DocumentProperty use it to point at a
    // document by id alone.
    public Document(String internalId)
    {
        this.internalId = internalId;
    }

    @XmlElement
	public String getInternalId()
	{
		return this.internalId;
	}

	public void setInternalId(String internalId)
	{
		this.internalId = internalId;
	}

    @XmlElement
	public String getExternalId()
	{
		return this.externalId;
	}

	public void setExternalId(String externalId)
	{
		this.externalId = externalId;
	}

	@XmlElement
    public DocumentType getDocumentType() { return documentType; }

	public void setDocumentType(DocumentType documentType) { this.documentType = documentType; }

    // Replaces any current type with a new DocumentType that carries only the given id, which is
    // enough to fill the doc_type_id join column.
    public void setDocumentTypeId(String documentTypeId) {
        setDocumentType(new DocumentType());
        getDocumentType().setDocTypeId(documentTypeId);
    }

    @XmlElement
	public String getStateName()
	{
		return this.stateName;
	}

	public void setStateName(String stateName)
	{
		this.stateName = stateName;
	}

    @XmlElement
	public String getSenderId()
	{
		return this.senderId;
	}

	public void setSenderId(String senderId)
	{
		this.senderId = senderId;
	}

    @XmlElement
	public String getReceiverId()
	{
		return this.receiverId;
	}

	public void setReceiverId(String receiverId)
	{
		this.receiverId = receiverId;
	}

	// Not written to XML; XML carries the epoch-millisecond form from getTimeReceivedLong under
	// the same element name.
	public Timestamp getTimeReceived()
	{
		return this.timeReceived;
	}

	public void setTimeReceived(Timestamp timeReceived)
	{
		this.timeReceived = timeReceived;
	}

    @XmlElement(name = "timeReceived")
    public long getTimeReceivedLong() {
        // Throws NullPointerException if setTimeReceived(null) was called.
        return this.timeReceived.getTime();
    }

    @XmlElement
	public Set<DocumentLog> getLogMessages()
	{
		return this.logMessages;
	}

	public void setLogMessages(Set<DocumentLog> logMessages)
	{
		this.logMessages = logMessages;
	}

    // Linear scan that returns the first property whose key equals name, compared
    // case-sensitively. It returns null when name is null, the set is null or no key matches.
    public DocumentProperty getProperty(String name) {
        if (properties == null) {
            return null;
        }

        for (DocumentProperty dp : properties) {
            if (name != null && name.equals(dp.getPropertyKey())) {
                return dp;
            }
        }
        return null;
    }

    @XmlElement
    public Set<DocumentProperty> getProperties()
    {
        return this.properties;
    }

    public void setProperties(Set<DocumentProperty> properties)
    {
        this.properties = properties;
    }

    @XmlElement(name = "states")
    public Set<DocumentState> getStates()
    {
        return this.states;
    }

    public void setStates(Set<DocumentState> states)
    {
        this.states = states;
    }

    // The back-reference is set before the add so that the owning side fills the join column when
    // the state is persisted.
    public void addDocumentState(DocumentState documentState) {
        documentState.setDocument(this);
        getStates().add(documentState);
    }

    public void addDocumentLog(DocumentLog documentLog) {
        documentLog.setDocument(this);
        getLogMessages().add(documentLog);
    }

    // Setting the document first also fixes the property's hashCode, which depends on the
    // document, before the LinkedHashSet stores it.
    public void addDocumentProperty(DocumentProperty documentProperty) {
        documentProperty.setDocument(this);
        getProperties().add(documentProperty);
    }

    // The new property has no document yet; the overload above attaches it to this document.
    public void addDocumentProperty(String key, String value) {
        addDocumentProperty(new DocumentProperty(key, value));
    }

    @XmlElement
    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public Set<DocumentRelationship> getChildDocuments() {
        return childDocuments;
    }

    public void setChildDocuments(Set<DocumentRelationship> childDocuments) {
        this.childDocuments = childDocuments;
    }

    public Set<DocumentRelationship> getParentDocuments() {
        return parentDocuments;
    }

    public void setParentDocuments(Set<DocumentRelationship> parentDocuments) {
        this.parentDocuments = parentDocuments;
    }

    // Returns a fresh list of the parent ids, one per parent link, so editing the list does not
    // touch the relationships. If the set is null, the list is empty.
    @XmlElement
    public List<String> getParentDocumentIds() {
        List<String> ids = new LinkedList<>();
        if (getParentDocuments() != null) {
            for (DocumentRelationship dr : getParentDocuments()) {
                ids.add(dr.getParentDocument());
            }
        }
        return ids;
    }

    @XmlElement
    public List<String> getChildDocumentIds() {
        List<String> ids = new LinkedList<>();
        if (getChildDocuments() != null) {
            for (DocumentRelationship dr : getChildDocuments()) {
                ids.add(dr.getChildDocument());
            }
        }
        return ids;
    }

    @Override
	public String toString()
	{
		// The relationship sets are left out. The child toStrings print no back-reference to this
		// document, so printing does not recurse.
		return "Document{" +
				"internalId='" + internalId + '\'' +
				", externalId='" + externalId + '\'' +
				", documentType=" + documentType +
				", stateName='" + stateName + '\'' +
				", senderId='" + senderId + '\'' +
				", receiverId='" + receiverId + '\'' +
				", userName='" + userName + '\'' +
				", timeReceived=" + timeReceived +
				", logMessages=" + logMessages +
				", properties=" + properties +
				", states=" + states +
				'}';
	}
}
