/*
 * Holds the data that describes an endpoint: package, name, type, service name, an enabled flag,
 * an insertion-ordered property map and an optional uploaded file. Bean Validation annotations
 * limit the names. JAXB binds the fields to XML and leaves the uploaded file out. JSON properties
 * are read through EndpointPropertiesDeserializer, which can turn a repeated key into a list. The
 * property accessors read a value three ways: as the raw object, as trimmed text (null for lists),
 * or as a list of strings split from text.
 */
package io.toro.integrate.core.web.action.model;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;

import io.toro.integrate.StringMethods;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;
import javax.validation.constraints.Size;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import org.hibernate.validator.constraints.NotEmpty;
import org.springframework.web.multipart.MultipartFile;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class EndpointModel {
    @NotNull
    @NotEmpty
    @Size(min = 1, max = 50)
    @XmlElement(defaultValue = "")
    private String packageName = "";

    /**
     * The pattern alone would accept an empty string, so NotEmpty and Size are what enforce 1 to
     * 50 ASCII letters or digits.
     */
    @NotNull
    @NotEmpty
    @Size(min = 1, max = 50)
    @Pattern(regexp = "^[A-Za-z0-9]*$", message = "{Alphanumeric}")
    @XmlElement(defaultValue = "")
    private String endpointName = "";

    /**
     * Empty for a new endpoint; any non-empty value makes isUpdating return true.
     */
    @Size(min = 0, max = 50)
    private String originalEndpointName = "";

    @NotNull
    @Size(min = 1, max = 50)
    @XmlElement(defaultValue = "")
    private String endpointType = "";

    /**
     * A LinkedHashMap keeps properties in insertion order; setProperties copies into a new
     * LinkedHashMap so that order is kept whatever map the caller passes.
     */
    @XmlElement(name="properties")
    @JsonDeserialize(using=EndpointPropertiesDeserializer.class)
    private LinkedHashMap<String, Object> properties = new LinkedHashMap<>();

    /**
     * Excluded from XML binding; it only carries the uploaded content.
     */
    @XmlTransient
    private MultipartFile file;

    @XmlElement(defaultValue = "")
    private String serviceName = "";

    private boolean enabled = true;

    public EndpointModel() {
    }

    public EndpointModel(String packageName) {
        this.packageName = packageName;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getEndpointName() {
        return endpointName;
    }

    public void setEndpointName(String endpointName) {
        this.endpointName = endpointName;
    }

    public String getOriginalEndpointName() {
        return originalEndpointName;
    }

    public void setOriginalEndpointName(String originalEndpointName) {
        this.originalEndpointName = originalEndpointName;
    }

    public boolean isUpdating() {
        return !StringMethods.isEmpty(getOriginalEndpointName());
    }

    public String getEndpointType() {
        return endpointType;
    }

    public void setEndpointType(String endpointType) {
        this.endpointType = endpointType;
    }

    /**
     * Returns the live map, so a caller's changes modify this model directly.
     */
    public Map<String, Object> getProperties() {
        return properties;
    }

    /**
     * Copies the entries, so later changes to the caller's map don't reach this model; a null
     * argument throws NullPointerException from the LinkedHashMap constructor.
     */
    public void setProperties(Map<String, Object> properties) {
        this.properties = new LinkedHashMap<>(properties);
    }

    public void setProperty(String key, Object value) {
        properties.put(key, value);
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public MultipartFile getFile() {
        return file;
    }

    public void setFile(MultipartFile file) {
        this.file = file;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public Object getPropertyValue(String key) {
       return getProperties().get(key);
    }

    public List<String> getPropertyAsList(String key) { return getPropertyAsList(key, ",");}

    /**
     * Builds a new list each call. Entries of a String[] and elements of an Iterable are added
     * unchanged. Text is split on the separator, pieces are trimmed and blanks are dropped. An
     * absent key or any other type gives an empty list. Example: "a, b,,c" with "," gives [a, b,
     * c].
     */
    public List<String> getPropertyAsList(String key, String separator) {
        Object value = properties.get(key);
        List<String> list = new LinkedList<>();

        if (value instanceof String[]) {
            list.addAll(Arrays.asList((String[])value));
        }
        if (value instanceof Iterable) {
            Iterables.addAll(list, (Iterable) value);
        }
        if (value instanceof CharSequence) {
            List<String> tokens = Splitter.on(Strings.nullToEmpty(separator))
                    .omitEmptyStrings()
                    .trimResults()
                    .splitToList((CharSequence)value);
            list.addAll(tokens);
        }
        return list;
    }

    /**
     * Returns the stored value's text trimmed, or null when the key is absent, maps to null or to
     * a list of values.
     */
    public String getProperty(String name) {
        if (properties.get(name) == null) {
            return null;
        }
        // A List, as the deserializer produces for a repeated key, yields null rather than its
        // toString; other values are converted with toString, so "  x " becomes "x".
        String str = properties.get(name) instanceof List ? null : properties.get(name).toString();
        if (str != null) {
            return str.trim();
        } else {
            return null;
        }
    }


    /**
     * def is used only when the one-argument form gives null (absent key, null value or a list);
     * text that trims to "" is returned as "", not def.
     */
    public String getProperty(String name, String def) {
        String actual = getProperty(name);
        return actual != null ? actual : def;
    }

    /**
     * Unlike setProperty, returns the value previously mapped to the key, or null.
     */
    public Object putProperty(String key, Object value) {
        return properties.put(key, value);
    }
}
