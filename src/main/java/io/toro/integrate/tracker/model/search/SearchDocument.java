/*
 * Flattens a tracker Document into a bean that is indexed in Solr and written as XML. The Document
 * constructor copies the scalar fields and collects log text and related document ids. It also
 * derives year, month and day strings from the received time, and passes each property through
 * setDocProperties. There DynamicProperty infers a numeric or string type from the value and
 * prefixes the key to match one of the typed maps. The SolrJ @Field wildcard patterns on those
 * maps turn each entry into its own dynamic field. JAXB reads only the @XmlElement getters, and
 * the no-arg constructor with its setters lets a binder fill an instance field by field.
 */
package io.toro.integrate.tracker.model.search;

import io.toro.integrate.StringMethods;
import io.toro.integrate.tracker.model.Document;
import io.toro.integrate.tracker.model.DocumentLog;
import io.toro.integrate.tracker.model.DocumentProperty;
import io.toro.integrate.tracker.model.DocumentRelationship;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import org.apache.commons.lang3.math.NumberUtils;
import org.apache.solr.client.solrj.beans.Field;

/**
 * propOrder fixes the XML order of the scalar elements. Its last entry, timeReceived, is the name
 * given to getTimeReceivedLong, so the time is written as a number at the end.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.NONE)
@XmlType(propOrder = {
              "internalId",
              "externalId", "documentTypeId", "documentTypeName",
              "stateName", "senderId", "receiverId",  "userName",

              "timeReceived"
})
public class SearchDocument {
    // Each prefix must equal the start of the matching @Field wildcard pattern below.
    // DynamicProperty prepends it to the property key, so "stringProp_" plus "color" gives the map
    // key and Solr field name "stringProp_color". Changing a prefix without its pattern breaks the
    // mapping.
    public static final String  DATE_PROPERTIES_PREFIX         = "dateProp_";
    public static final String  DOUBLE_PROPERTIES_PREFIX = "doubleProp_";
    public static final String  FLOAT_PROPERTIES_PREFIX  = "floatProp_";
    public static final String  INTEGER_PROPERTIES_PREFIX      = "intProp_";
    public static final String  LONG_PROPERTIES_PREFIX             = "longProp_";
    public static final String  STRING_PROPERTIES_PREFIX       = "stringProp_";

    @Field
    private          String            internalId               = "";
    @Field
    private          String            externalId               = "";
    @Field
    private          String            documentTypeId           = "";
    @Field
    private          String            documentTypeName     = "";
    @Field
    private          String            stateName                = "";
    @Field
    private          String            senderId                     = "";
    @Field
    private          String            receiverId             = "";
    @Field
    private          String            userName                 = "";
    // Starts as a LinkedList, but the Document constructor swaps in an ArrayList. addDocContent
    // appends to whichever list is current, including one passed to setDocContent.
    @Field
    private          List<String>      docContent               = new LinkedList<>();
    // Keys in these maps already carry their type prefix, so each map key is the full dynamic
    // field name, e.g. "intProp_count" rather than "count".
    @Field("stringProp_*")
    private          Map<String, String>    docStringProperties      = new HashMap<>();
    // setDocProperties never fills this map. It holds only dates supplied through
    // setDocDateProperties or by a binder.
    @Field("dateProp_*")
    private          Map<String, Date>      docDateProperties        = new HashMap<>();
    @Field("longProp_*")
    private          Map<String, Long>      docLongProperties        = new HashMap<>();
    @Field("doubleProp_*")
    private          Map<String, Double>    docDoubleProperties  = new HashMap<>();
    @Field("floatProp_*")
    private          Map<String, Float>     docFloatProperties       = new HashMap<>();
    @Field("intProp_*")
    private          Map<String, Integer>   docIntProperties = new HashMap<>();
    @Field
    private          List<String>      logMessages              = new ArrayList<>();
    @Field
    private          List<String>      relatedDocuments         = new ArrayList<>();
    // Defaults to construction time for the no-arg constructor. getTimeReceivedLong dereferences
    // it, so it must be non-null whenever XML is produced.
    @Field
    private          Date              timeReceived             = new Date();
    // year, month and day are set only by the Document constructor or their setters, so a no-arg
    // instance leaves them null until a binder or caller fills them.
    @Field
    private          String            year;
    @Field
    private          String            month;

    @Field
    private String day;
    // Holds the raw value of the property keyed "Request Co-Ordinates" when that value is not
    // numeric. Otherwise it stays null.
    @Field
    private String location;

    public SearchDocument() {
    }

    // The document, its document type, its time received and its property set are dereferenced
    // without checks, so all must be non-null. Log messages and both relationship collections may
    // be null and are then skipped.
    public SearchDocument(Document document) {
        this.internalId = document.getInternalId();
        this.externalId = document.getExternalId();
        this.documentTypeId = document.getDocumentType().getDocTypeId();
        this.documentTypeName = document.getDocumentType().getDocTypeName();
        this.stateName = document.getStateName();
        this.senderId = document.getSenderId();
        this.receiverId = document.getReceiverId();
        this.docContent = new ArrayList<>();
        this.timeReceived = document.getTimeReceived();
        setDocProperties(document.getProperties());
        if(document.getLogMessages() != null)
            for (DocumentLog dl : document.getLogMessages())
                this.logMessages.add(dl.getLogMessage());

        // The calendar and formatter use the default time zone and locale, so the derived parts
        // depend on the running JVM. Day is unpadded, e.g. "5" rather than "05". Month is the
        // abbreviated name, e.g. "Mar" under an English locale, not a number.
        Calendar cal = GregorianCalendar.getInstance();
        cal.setTime(this.timeReceived);
        this.year = String.format("%s",cal.get(Calendar.YEAR));
        this.month = String.format("%s",new SimpleDateFormat("MMM").format(cal.getTime()));
        this.day = String.format("%s",cal.get(Calendar.DAY_OF_MONTH));
        this.userName = document.getUserName();
        // Child and parent ids share one list, children first. An id related both as child and as
        // parent appears twice.
        if(document.getChildDocuments() != null)
            for (DocumentRelationship dr : document.getChildDocuments())
                this.relatedDocuments.add(dr.getChildDocument());

        if(document.getParentDocuments() != null)
            for (DocumentRelationship dr : document.getParentDocuments())
                this.relatedDocuments.add(dr.getParentDocument());

    }

    // Because access type is NONE, only getters marked @XmlElement are written to XML. The
    // unmarked getters for content, logs, related ids, date parts and location are left out.
    @XmlElement
    public String getInternalId() {
        return internalId;
    }

    public void setInternalId(String internalId) {
        this.internalId = internalId;
    }

    @XmlElement
    public String getExternalId() {
        return externalId;
    }

    public void setExternalId(String externalId) {
        this.externalId = externalId;
    }

    @XmlElement
    public String getDocumentTypeId() {
        return documentTypeId;
    }

    public void setDocumentTypeId(String documentTypeId) {
        this.documentTypeId = documentTypeId;
    }

    @XmlElement
    public String getDocumentTypeName() {
        return documentTypeName;
    }

    public void setDocumentTypeName(String documentTypeName) {
        this.documentTypeName = documentTypeName;
    }

    @XmlElement
    public String getStateName() {
        return stateName;
    }

    public void setStateName(String stateName) {
        this.stateName = stateName;
    }

    @XmlElement
    public String getSenderId() {
        return senderId;
    }

    public void setSenderId(String senderId) {
        this.senderId = senderId;
    }

    @XmlElement
    public String getReceiverId() {
        return receiverId;
    }

    public void setReceiverId(String receiverId) {
        this.receiverId = receiverId;
    }

    @XmlElement
    public String getUserName() {
        return userName;
    }

    public void setUserName(final String userName) {
        this.userName = userName;
    }

    public List<String> getDocContent() {
        return docContent;
    }

    public void setDocContent(List<String> docContent) {
        this.docContent = docContent;
    }

    // Appends to the live list returned by getDocContent, so it follows any list installed through
    // setDocContent.
    public void addDocContent(String content) {
        getDocContent().add(content);
    }

    // Returns the live map, so entries a caller adds are indexed and serialized with the document.
    @XmlElement
    public Map<String, String> getDocStringProperties() {
        return docStringProperties;
    }

    public void setDocStringProperties(Map<String, String> docStringProperties) {
        this.docStringProperties = docStringProperties;
    }

    @XmlElement
    public Map<String, Date> getDocDateProperties() {
        return docDateProperties;
    }

    public void setDocDateProperties(Map<String, Date> docDateProperties) {
        this.docDateProperties = docDateProperties;
    }

    @XmlElement
    public Map<String, Long> getDocLongProperties() {
        return docLongProperties;
    }

    public void setDocLongProperties(Map<String, Long> docLongProperties) {
        this.docLongProperties = docLongProperties;
    }

    @XmlElement
    public Map<String, Double> getDocDoubleProperties() {
        return docDoubleProperties;
    }

    public void setDocDoubleProperties(Map<String, Double> docDoubleProperties) {
        this.docDoubleProperties = docDoubleProperties;
    }

    @XmlElement
    public Map<String, Float> getDocFloatProperties() {
        return docFloatProperties;
    }

    public void setDocFloatProperties(Map<String, Float> docFloatProperties) {
        this.docFloatProperties = docFloatProperties;
    }

    @XmlElement
    public Map<String, Integer> getDocIntProperties() {
        return docIntProperties;
    }

    public void setDocIntProperties(Map<String, Integer> docIntProperties) {
        this.docIntProperties = docIntProperties;
    }

    public List<String> getLogMessages() {
        return logMessages;
    }

    public void setLogMessages(List<String> logMessages) {
        this.logMessages = logMessages;
    }

    public List<String> getRelatedDocuments() {
        return relatedDocuments;
    }

    public void setRelatedDocuments(List<String> relatedDocuments) {
        this.relatedDocuments = relatedDocuments;
    }

    public Date getTimeReceived() {
        return timeReceived;
    }

    public void setTimeReceived(Date timeReceived) {
        this.timeReceived = timeReceived;
    }


    // Exposes timeReceived to XML as epoch milliseconds under the element name "timeReceived". The
    // Date getter above stays unannotated, so there is no clash.
    @XmlElement(name = "timeReceived")
    public long getTimeReceivedLong(){
        return this.timeReceived.getTime();
    }

    public String getYear() {
        return year;
    }

    public void setYear(String year) {
        this.year = year;
    }

    public String getMonth() {
        return month;
    }

    public void setMonth(String month) {
        this.month = month;
    }

    public String getDay() {
        return day;
    }

    public void setDay(String day) {
        this.day = day;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    // Skips entries whose value is null or whose key StringMethods.isEmpty reports as empty. Each
    // remaining entry is typed by DynamicProperty and put into one map under its prefixed key. Two
    // properties with the same key and type overwrite each other, in whatever order the set
    // iterates. Example: value "42" under key "qty" becomes "intProp_qty" → 42 in
    // docIntProperties, while "3000000000" becomes "longProp_qty" in docLongProperties.
    public void setDocProperties(Set<DocumentProperty> properties) {
        for(DocumentProperty dp : properties) {
            if (dp.getPropertyValue() != null && !StringMethods.isEmpty(dp.getPropertyKey())) {

                DynamicProperty property = new DynamicProperty(dp);

                switch (property.getType()) {
                    case LONG:
                        docLongProperties.put(property.getKey(), (Long) property.getValue());
                        break;
                    case DOUBLE:
                        docDoubleProperties.put(property.getKey(), (Double) property.getValue());
                        break;
                    case FLOAT:
                        docFloatProperties.put(property.getKey(), (Float) property.getValue());
                        break;
                    case INTEGER:
                        docIntProperties.put(property.getKey(), (Integer) property.getValue());
                        break;
                    // Stores the raw value in location and also as an ordinary string property.
                    // The value therefore stays searchable as "stringProp_Request Co-Ordinates".
                    case LOCATION:
                        setLocation(dp.getPropertyValue());
                        docStringProperties.put(property.getKey(), (String) property.getValue());
                        break;
                    case STRING:
                        docStringProperties.put(property.getKey(), (String) property.getValue());
                        break;
                }

            }

        }
    }

    // relatedDocuments and location are not included in this text.
    @Override
    public String toString() {
        return new StringBuilder()
                       .append("SearchDocument{")
                       .append("internalId='").append(internalId).append('\'')
                       .append(", externalId='").append(externalId).append('\'')
                       .append(", documentTypeId='").append(documentTypeId).append('\'')
                       .append(", documentTypeName='").append(documentTypeName).append('\'')
                       .append(", stateName='").append(stateName).append('\'')
                       .append(", senderId='").append(senderId).append('\'')
                       .append(", receiverId='").append(receiverId).append('\'')
                       .append(", userName='").append(userName).append('\'')
                       .append(", docContent=").append(docContent)
                       .append(", docStringProperties=").append(docStringProperties)
                       .append(", docDateProperties=").append(docDateProperties)
                       .append(", docLongProperties=").append(docLongProperties)
                       .append(", docDoubleProperties=").append(docDoubleProperties)
                       .append(", docFloatProperties=").append(docFloatProperties)
                       .append(", docIntProperties=").append(docIntProperties)
                       .append(", logMessages=").append(logMessages)
                       .append(", timeReceived=").append(timeReceived)
                       .append(", year='").append(year).append('\'')
                       .append(", month='").append(month).append('\'')
                       .append(", day='").append(day).append('\'')
                       .append('}')
                       .toString();
    }

    // Infers a type for one DocumentProperty from its value text. It produces the prefixed key and
    // the typed value that setDocProperties stores, and the original property key follows the
    // prefix unchanged.
    public static class DynamicProperty {
        public enum Type {
            LONG, DOUBLE, FLOAT, INTEGER, STRING, LOCATION
        }

        private final String key;
        private final Object value;
        private final Type type;



        public DynamicProperty(DocumentProperty dp) {
            String propKey = dp.getPropertyKey();
            String propValue = dp.getPropertyValue();

            // NumberUtils.createNumber picks a narrow type that holds the text: "42" becomes
            // Integer, "3000000000" becomes Long and "1.5" becomes Float. The same property key
            // can therefore land in the int map for one document and the long map for another,
            // depending on magnitude.
            if(NumberUtils.isCreatable(propValue)) {
                Number n = NumberUtils.createNumber(propValue);

                if(n instanceof Long) {
                    type = Type.LONG;
                    key = LONG_PROPERTIES_PREFIX + propKey;
                    value = n;
                } else if(n instanceof Double) {
                    type = Type.DOUBLE;
                    key = DOUBLE_PROPERTIES_PREFIX + propKey;
                    value = n;
                } else if(n instanceof Float) {
                    type = Type.FLOAT;
                    key = FLOAT_PROPERTIES_PREFIX + propKey;
                    value = n;
                } else if(n instanceof Integer) {
                    type = Type.INTEGER;
                    key = INTEGER_PROPERTIES_PREFIX + propKey;
                    value = n;
                } else {
                    // BigInteger / BigDecimal values are stored as plain strings
                    type = Type.STRING;
                    key = STRING_PROPERTIES_PREFIX + propKey;
                    value = propValue;
                }
            } else {
                // A non-numeric value is a string unless the key is exactly "Request
                // Co-Ordinates", which marks it LOCATION. A numeric value under that key takes the
                // numeric branch above and never sets location.
                if(("Request Co-Ordinates").equals(propKey))
                    type = Type.LOCATION;
                else
                    type = Type.STRING;
                key = STRING_PROPERTIES_PREFIX + propKey;
                value = propValue;
            }
        }

        public String getKey() {
            return key;
        }

        public Type getType() {
            return type;
        }

        public Object getValue() {
            return value;
        }
    }
}
