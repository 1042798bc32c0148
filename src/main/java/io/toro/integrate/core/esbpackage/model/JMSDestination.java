/*
 * Holds a JMS destination as a type, a destination name and a message bean, mapped to XML through
 * both JAXB and XStream. Each field must be non-null and between 1 and 50 or 150 characters when
 * validated. Identity rests on type and destination name alone, which matches how toDestination
 * builds a broker Destination from just those two values. isEmpty checks whether nothing has been
 * filled in.
 */
package io.toro.integrate.core.esbpackage.model;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

import io.toro.integrate.core.broker.Destination;

import java.util.Objects;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import org.apache.commons.lang3.StringUtils;

@XmlRootElement
@XStreamAlias("jms-destination")
@XmlAccessorType(XmlAccessType.NONE)
@XmlType(propOrder = {"type", "destinationName", "messageBean"})
@Deprecated
public class JMSDestination {
    // constructors

    public JMSDestination() {
    }

    public JMSDestination(String type, String destinationName, String messageBean) {
        this.type = type;
        this.destinationName = destinationName;
        this.messageBean = messageBean;
    }

    // Copies the three values through the getters; passing null throws NullPointerException.
    public JMSDestination(JMSDestination jmsDestination) {
        this.type = jmsDestination.getType();
        this.destinationName = jmsDestination.getDestinationName();
        this.messageBean = jmsDestination.getMessageBean();
    }

    // properties

    @NotNull(message = "Field must not be empty")
    @XmlElement
    @XStreamAsAttribute
    @Size(min = 1, max = 50)
    private String type;

    @NotNull(message = "Field must not be empty")
    @XmlElement
    @XStreamAsAttribute
    @Size(min = 1, max = 150)
    @XStreamAlias("destination-name")
    private String destinationName;

    @NotNull(message = "Field must not be empty")
    @XmlElement
    @XStreamAsAttribute
    @Size(min = 1, max = 150)
    @XStreamAlias("message-bean")
    private String messageBean;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getDestinationName() {
        return destinationName;
    }

    public void setDestinationName(String destinationName) {
        this.destinationName = destinationName;
    }

    public String getMessageBean() {
        return messageBean;
    }

    public void setMessageBean(String messageBean) {
        this.messageBean = messageBean;
    }

    @Override
    public int hashCode() {
        // messageBean is left out to stay consistent with equals, so two destinations that differ
        // only in bean share a hash.
        return Objects.hash(type, destinationName);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) return true;
        if (obj == null) return false;
        // isAssignableFrom also accepts subclass instances.
        if (!(JMSDestination.class.isAssignableFrom(obj.getClass())))  return false;
        JMSDestination that = JMSDestination.class.cast(obj);
        return Objects.equals(this.type, that.type) && Objects.equals(this.destinationName, that.destinationName);
    }

    public Destination toDestination() {
        return Destination.create(type, destinationName);
    }

    @Override
    public String toString() {
        return "JMSDestination [type=" + type + ", destinationName=" + destinationName + ", messageBean=" + messageBean + "]";
    }

    public boolean isEmpty(){
        // True only when all three values are null or "", so a single filled field makes the
        // destination non-empty.
        return StringUtils.isEmpty(destinationName) && StringUtils.isEmpty(messageBean) && StringUtils.isEmpty(type);
    }
}
