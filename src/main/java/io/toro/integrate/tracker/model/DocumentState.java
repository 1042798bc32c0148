/*
 * Records one state of a document: a generated id, the time, a state name, a size and optional
 * stored content. It is the owning side of Document.states. It has at most one
 * DocumentStateContent, which shares its id. Setting the content records the content's byte length
 * as documentSize, and setting the id copies that id into any attached content. XML carries the
 * id, the time as epoch milliseconds and whether content is present.
 */
package io.toro.integrate.tracker.model;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import io.toro.integrate.tracker.model.search.DocumentElement;

import java.sql.Timestamp;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@Entity
@Table(name = "toro_tracker_document_state")
@XStreamAlias(value = "document-state")
@XmlRootElement
@XmlAccessorType(XmlAccessType.NONE)
@XmlType(propOrder = {"documentStateId", "timeReceivedLong", "stateName", "contentAvailable"})
public class DocumentState extends TrackerModel implements TrackerElement, DocumentElement
{
	// Standard state names; the state_name column allows up to 50 characters.
	public static final String RECEIVED = "Received";
	public static final String STARTED = "Started";
	public static final String PROCESSED = "Processed";
	public static final String ERROR = "Error";

	@Id
    @Column(name = "document_state_id", nullable = false, length = 10)
    @GeneratedValue(strategy = GenerationType.AUTO)
    private Integer documentStateId;

	@ManyToOne(fetch = FetchType.LAZY, cascade = CascadeType.REFRESH)
	@JoinColumn(name = "internal_id", nullable = false)
	private Document document;

	@Column(name = "time_received", unique = false, nullable = false)
	private Timestamp timeReceived = new Timestamp(System.currentTimeMillis());

	@Column(name = "state_name", unique = false, nullable = false, length = 50)
	private String stateName;

    // The column allows null, so a loaded row can leave this null; getDocumentSize reports that
    // case as 0.
    @Column(name = "document_size")
    private Long documentSize = 0l;

    // Inverse side, mapped by DocumentStateContent.documentState. CascadeType.ALL means that
    // persisting or removing the state does the same to its content.
    @OneToOne(mappedBy = "documentState", cascade = CascadeType.ALL)
    private DocumentStateContent content;

    @XmlElement
	public Integer getDocumentStateId()
	{
		return this.documentStateId;
	}

	public void setDocumentStateId(Integer documentStateId)
	{
		this.documentStateId = documentStateId;
        // Keeps the content's key equal to this state's id. Content attached later through
        // setContent does not receive the id here.
        if (getContent() != null) {
            getContent().setDocumentStateId(documentStateId);
        }
	}

	public Document getDocument()
	{
		return this.document;
	}

	public void setDocument(Document document)
	{
		this.document = document;
	}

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
        return this.timeReceived.getTime();
    }

	public String getStateName()
	{
		return this.stateName;
	}

	public void setStateName(String stateName)
	{
		this.stateName = stateName;
	}

    public DocumentStateContent getContent()
    {
        return this.content;
    }

    // Sets documentSize to the content's byte length, so 2048 bytes gives 2048, and unset bytes
    // give 0 because getContent returns an empty array. Passing null keeps the previous size. This
    // method does not set the content's documentState link.
    public void setContent(DocumentStateContent content)
    {
        this.content = content;

        if (content != null) {
            documentSize = (long) content.getContent().length;
        }
    }

    public long getDocumentSize() {
        if (documentSize != null) {
            return documentSize;
        }
        else {
            return 0l;
        }
    }

    // True whenever a content object is attached, even if its byte array is empty.
    @XmlElement(name = "contentAvailable")
    public boolean isContentAvailable() {
        return content != null;
    }

	@Override
	public String toString()
	{
		// Prints the content, whose toString does not print this state back, so there is no cycle.
		return "DocumentState{" +
				"documentStateId=" + documentStateId +
				", timeReceived=" + timeReceived +
				", stateName='" + stateName + '\'' +
				", content=" + content +
                ", documentSize=" + documentSize +
				'}';
	}

    @Override
    public void accept(TrackerVisitor visitor) {
        // The visit overload is chosen at compile time for the static type DocumentState.
        visitor.visit(this);
    }
}
