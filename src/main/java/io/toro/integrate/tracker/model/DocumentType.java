/*
 * JPA entity for one document type, stored in table toro_tracker_document_type and kept in a
 * read-write second-level cache. JAXB writes only the elements given by the two annotated getters,
 * in the order docTypeId then docTypeName. XStream writes the same two values as the attributes id
 * and name, and omits the document set. accept passes this object to the DocumentType overload of
 * a TrackerVisitor.
 */
package io.toro.integrate.tracker.model;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.thoughtworks.xstream.annotations.XStreamOmitField;

import java.util.LinkedHashSet;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.validation.constraints.Size;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

@Entity
@Table(name = "toro_tracker_document_type")
@XmlRootElement
@XStreamAlias("document-type")
@XmlAccessorType(XmlAccessType.NONE)
@XmlType(propOrder = {"docTypeId", "docTypeName"})
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE,
        region = "io.toro.integrate.tracker.model.DocumentType")
public class DocumentType extends TrackerModel implements TrackerElement {
    // The key is a caller-supplied string of 1 to 100 characters. Nothing here generates it, so it
    // must be set through the constructor or the setter before the entity is persisted.
    @Id
    @Column(name = "doc_type_id", nullable = false, length = 100)
    @Size(min = 1, max = 100)
    @XStreamAlias("id")
    @XStreamAsAttribute
    private String docTypeId = null;
    // The empty default fails the @Size minimum of 1, so a name has to be set before the entity is
    // validated.
    @Column(name = "doc_type_name", unique = false, nullable = false, length = 100)
    @Size(min = 1, max = 100)
    @XStreamAlias("name")
    @XStreamAsAttribute
    private String docTypeName = "";
    // Inverse side of the relation owned by Document.documentType. It loads lazily, and removing a
    // type also removes its documents. XStream skips it here, and JAXB skips it through
    // @XmlTransient on the getter.
    @XStreamOmitField
    @OneToMany(mappedBy = "documentType", fetch = FetchType.LAZY, cascade = CascadeType.REMOVE)
    private Set<Document> document = new LinkedHashSet<>();

    // No-argument constructor needed by JPA and the serializers.
    public DocumentType() {
    }

    public DocumentType(String docTypeId, String docTypeName) {
        this.docTypeId = docTypeId;
        this.docTypeName = docTypeName;
    }

    @XmlElement
    public String getDocTypeId() {
        return docTypeId;
    }

    public void setDocTypeId(String docTypeId) {
        this.docTypeId = docTypeId;
    }

    @XmlElement
    public String getDocTypeName() {
        return docTypeName;
    }

    public void setDocTypeName(String docTypeName) {
        this.docTypeName = docTypeName;
    }

    @XmlTransient
    public Set<Document> getDocument() {
        return document;
    }

    public void setDocument(Set<Document> document) {
        this.document = document;
    }

    // Prints only the two scalar fields, so printing never touches the lazy document set.
    @Override
    public String toString() {
        return "DocumentType{" + "docTypeId='" + docTypeId + '\'' + ", docTypeName='" + docTypeName + '\'' + '}';
    }

    // Double dispatch: the static type of this selects visit(DocumentType).
    @Override
    public void accept(TrackerVisitor visitor) {
        visitor.visit(this);
    }
}
