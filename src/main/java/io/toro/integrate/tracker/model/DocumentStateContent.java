/*
 * Stores the payload of one DocumentState. It shares the state's primary key through @MapsId and
 * adds a file name, a search flag and the bytes. The bytes are persisted through the custom
 * Hibernate type named in @Type and are left out of XStream output. DocumentState.setContent reads
 * the bytes' length to record the state's size.
 */
package io.toro.integrate.tracker.model;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.MapsId;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.hibernate.annotations.Type;

@Entity
@Table(name = "toro_tracker_doc_stcontent")
@XStreamAlias(value = "document-state-content")
public class DocumentStateContent extends TrackerModel
{
    @Id
    @Column(name = "document_state_id", nullable = false, length = 10)
    private Integer documentStateId;

    @OneToOne
    @MapsId
    @JoinColumn(name = "document_state_id")
    private DocumentState documentState;

    @Column(name = "file_name", unique = false, nullable = true, length = 255)
    private String filename;

    /**
     * Stored and loaded through the named custom Hibernate type rather than a plain binary
     * mapping, and omitted from XStream serialisation.
     */
    @Type(type = "io.toro.integrate.common.orm.GZipType")
    @Column(name = "content", unique = false, nullable = false)
    @XStreamOmitField
    private byte[] content;

    /**
     * A boolean kept in a column of length 1.
     */
    @Column(name = "search_index", unique = false, nullable = false, length = 1)
    private boolean index;

    public Integer getDocumentStateId() {
        return documentStateId;
    }

    public void setDocumentStateId(Integer documentStateId) {
        this.documentStateId = documentStateId;
    }

    public DocumentState getDocumentState()
    {
        return this.documentState;
    }

    public void setDocumentState(DocumentState documentState)
    {
        this.documentState = documentState;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public boolean isIndex() {
        return index;
    }

    public void setIndex(boolean index) {
        this.index = index;
    }

    public byte[] getContent()
    {
        // Never returns null: unset bytes come back as an empty array, which lets
        // DocumentState.setContent compute a size of 0.
        return content != null ? content : new byte[0];
    }

    public void setContent(byte[] content)
    {
        this.content = content;
    }

    @Transient
    public String getContentAsString() {
        // Decodes the bytes with the platform default charset, so the same content can read
        // differently on differently configured hosts.
        return new String(getContent());
    }

    @Override
    public String toString() {
        // Printing a byte array concatenates its type and identity hash, not its bytes, so large
        // payloads do not flood the output.
        return "DocumentStateContent{" +
                "documentStateId=" + documentStateId +
                ", filename='" + filename + '\'' +
                ", content=" + content +
                '}';
    }
}
