/*
 * Persists one log entry for a Document: a generated id, a timestamp, a log type and a message of
 * up to 1024 characters. XML carries only the type and the message, and accept hands the entry to
 * a TrackerVisitor.
 */
package io.toro.integrate.tracker.model;

import com.thoughtworks.xstream.annotations.XStreamAlias;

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
import javax.persistence.Table;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@Entity
@Table(name = "toro_tracker_document_log")
@XStreamAlias(value = "document-log")
@XmlRootElement
@XmlAccessorType(XmlAccessType.NONE)
@XmlType(propOrder = {"logType", "logMessage"})
public class DocumentLog extends TrackerModel implements TrackerElement
{
	// Assigned by the persistence provider when the entry is first persisted; it stays null until
	// then.
	@Id
    @Column(name = "document_log_id", nullable = false, length = 10)
    @GeneratedValue(strategy = GenerationType.AUTO)
    private Integer documentLogId;

    // Owning side of Document.logMessages; it holds the internal_id join column and loads lazily.
    @ManyToOne(fetch = FetchType.LAZY, cascade = CascadeType.REFRESH)
    @JoinColumn(name = "internal_id", nullable = false)
    private Document document;

    @Column(name = "time_received", unique = false, nullable = false)
    private Timestamp timeReceived = new Timestamp(System.currentTimeMillis());

    @Column(name = "log_type", unique = false, nullable = false, length = 10)
    private String logType;

    @Column(name = "log_message", unique = false, nullable = false, length = 1024)
    private String logMessage;

    public DocumentLog()
    {

    }

    // Links to a stub Document that holds only the id, so a log can be created without loading its
    // document. A null timeReceived keeps the default of construction time.
    public DocumentLog(String internalId, Timestamp timeReceived, String logType, String logMessage)
    {
        this.document = new Document(internalId);
        if (timeReceived != null){
            this.timeReceived = timeReceived;
        }
        this.logType = logType;
        this.logMessage = logMessage;
    }

    public Integer getDocumentLogId()
	{
		return this.documentLogId;
	}

	public void setDocumentLogId(Integer documentLogId)
	{
		this.documentLogId = documentLogId;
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

    @XmlElement
	public String getLogType()
	{
		return this.logType;
	}

	public void setLogType(String logType)
	{
		this.logType = logType;
	}

    @XmlElement
	public String getLogMessage()
	{
		return this.logMessage;
	}

	public void setLogMessage(String logMessage)
	{
		this.logMessage = logMessage;
	}

	@Override
	public String toString()
	{
		// Leaves out the document, so a Document that prints its logs does not loop back into
		// itself.
		return "DocumentLog{" +
				"documentLogId=" + documentLogId +
				", timeReceived=" + timeReceived +
				", logType='" + logType + '\'' +
				", logMessage='" + logMessage + '\'' +
				'}';
	}

    @Override
    public void accept(TrackerVisitor visit) {
        // Double dispatch: the visit overload is chosen at compile time for the static type
        // DocumentLog.
        visit.visit(this);
    }
}
