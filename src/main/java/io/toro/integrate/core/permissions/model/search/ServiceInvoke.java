/*
 * Represents one recorded service invocation, mapped three ways: SolrJ @Field annotations bind it
 * to a Solr document, JAXB writes its fields as XML, and Swagger annotations describe it. Every
 * public constructor other than the no-arg one ends in the fifteen-parameter constructor. That
 * constructor takes a new id from SolrUtils, applies the endpoint-type and user-name defaults, and
 * builds the string properties from varargs. The nested Builder gathers values through chained
 * setters and checks three required names. It then calls that same constructor with the current
 * time and finally overwrites both property maps with its own.
 */
package io.toro.integrate.core.permissions.model.search;

import com.google.common.base.Preconditions;

import io.swagger.annotations.ApiModelProperty;
import io.toro.integrate.core.endpoint.user.EndpointUser;
import io.toro.integrate.core.esbpackage.model.Endpoint;
import io.toro.integrate.core.permissions.model.User;
import io.toro.integrate.core.solr.util.SolrUtils;
import io.toro.integrate.core.util.MapUtils;

import java.io.Serializable;
import java.security.Principal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.solr.client.solrj.beans.Field;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class ServiceInvoke implements Serializable {

    /**
     * Serves both as the field's initial value and as the value kept when the main constructor
     * receives a null endpoint type.
     */
    public final static String DEFAULT_ENDPOINT_TYPE = "http";
    /**
     * These two prefixes form the Solr dynamic-field patterns for the property maps below, as each
     * prefix followed by a wildcard.
     */
    public final static String DOUBLE_PROPERTIES_PREFIX = "doubleProp_";
    public final static String STRING_PROPERTIES_PREFIX = "stringProp_";

    /**
     * Set only by the main constructor, from SolrUtils.generateID(). There is no setter, so a bean
     * from the no-arg constructor holds null here unless field-level binding by SolrJ or JAXB
     * fills it.
     */
    @Field
    @XmlElement(defaultValue = "")
    @ApiModelProperty(required = true, value = "Record ID")
    private String id;

    @Field
    @XmlElement(defaultValue = "")
    @ApiModelProperty(required = true, value = "Matching Rule ID")
    private long ruleId;

    @Field
    @XmlElement(defaultValue = "")
    @ApiModelProperty(required = true, value = "Time Received (Service Invoke Time)")
    private Date timeReceived;

    @Field
    @XmlElement(defaultValue = "")
    @ApiModelProperty(required = true, value = "Tracker Document ID")
    private String trackerId;

    @Field
    @XmlElement(defaultValue = "")
    @ApiModelProperty(required = true, value = "ESB Package Name")
    private String packageName;

    @Field
    @XmlElement(defaultValue = "")
    @ApiModelProperty(required = true, value = "Endpoint name")
    private String endpointName;

    @Field
    @XmlElement(defaultValue = "")
    @ApiModelProperty(required = true, value = "Endpoint type")
    private String endpointType = DEFAULT_ENDPOINT_TYPE;

    @Field
    @XmlElement(defaultValue = "")
    @ApiModelProperty(required = true, value = "API Group")
    private String apiGroup;

    @Field
    @XmlElement(defaultValue = "")
    @ApiModelProperty(required = true, value = "Service Name")
    private String serviceName;

    @Field
    @XmlElement(defaultValue = "")
    @ApiModelProperty(required = true, value = "URL")
    private String url;

    /**
     * Defaults to User.ANONYMOUS_USER_NAME. The main constructor replaces it with
     * Principal.getName() only when a non-null principal is passed.
     */
    @Field
    @XmlElement(defaultValue = "")
    @ApiModelProperty(required = true, value = "User Name")
    private String user = User.ANONYMOUS_USER_NAME;

    @Field
    @XmlElement(defaultValue = "")
    @ApiModelProperty(required = true, value = "Success")
    private boolean success;

    /**
     * A boxed Double, so null means no cost was supplied. A Builder leaves it null unless
     * cost(double) is called.
     */
    @Field
    @XmlElement(nillable = true)
    @ApiModelProperty(required = false, value = "Invoke Cost")
    private Double cost;

    @Field
    @XmlElement(defaultValue = "")
    @ApiModelProperty(required = true, value = "Response Time")
    private long responseTime = 0L;

    @Field
    @XmlElement(defaultValue = "")
    @ApiModelProperty(required = true, value = "Location (co-ordinates) of originating request")
    private String location;

    /**
     * Bound to Solr dynamic fields matching the doubleProp_ prefix plus any suffix. It starts
     * empty, and no constructor fills it; only the setter or Builder.build() replaces it.
     */
    @Field(DOUBLE_PROPERTIES_PREFIX + "*")
    private Map<String, Double> doubleProperties = new HashMap<>();

    /**
     * Bound the same way to fields matching the stringProp_ prefix. The main constructor replaces
     * this initial empty map with one built from its varargs, and Builder.build() then overwrites
     * that result with the builder's own map.
     */
    @Field(STRING_PROPERTIES_PREFIX + "*")
    private Map<String, String> stringProperties = new HashMap<>();

    /**
     * SolrJ and JAXB create the bean through this constructor and then set its fields. Until they
     * do, id, timeReceived and location stay null and both maps stay empty.
     */
    public ServiceInvoke() {

    }

    /**
     * Every other constructor and Builder.build() end here. The varargs stringProps go to
     * MapUtils.mapWithKeysAndValue to build stringProperties. Callers that stop after location
     * pass an empty array rather than null.
     */
    public ServiceInvoke(long ruleId, Date timeReceived, String trackerId, String packageName,
                         String endpointName, String endpointType, String apiGroup, String serviceName,
                         String url, Principal user, boolean success, long responseTime, Double cost,
                         String location, String... stringProps) {
        this.id = SolrUtils.generateID();
        this.ruleId = ruleId;
        this.timeReceived = timeReceived;
        this.trackerId = trackerId;
        this.packageName = packageName;
        this.endpointName = endpointName;
        // A null endpointType keeps DEFAULT_ENDPOINT_TYPE, so getEndpointType() returns "http";
        // any non-null value replaces it.
        if (endpointType != null) {
            this.endpointType = endpointType;
        }
        this.apiGroup = apiGroup;
        this.serviceName = serviceName;
        this.url = url;
        // Only the principal's name is kept, not the Principal object.
        if (user != null) {
            this.user = user.getName();
        }
        this.success = success;
        this.responseTime = responseTime;
        this.cost = cost;
        this.location = location;
        this.stringProperties = MapUtils.mapWithKeysAndValue(stringProps);
    }


    /**
     * Stamps timeReceived with the current time and passes null for location, so stringProperties
     * is built from no values.
     */
    public ServiceInvoke(long ruleId, String trackerId, String packageName,
                         String endpointName, String endpointType, String apiGroup, String serviceName,
                         String url, Principal user, boolean success, long responseTime, Double cost) {
        this(ruleId, new Date(), trackerId, packageName, endpointName, endpointType, apiGroup, serviceName, url, user, success, responseTime, cost, null);
    }

    /**
     * Same as the constructor above, but keeps the given location.
     */
    public ServiceInvoke(long ruleId, String trackerId, String packageName,
                         String endpointName, String endpointType, String apiGroup, String serviceName,
                         String url, Principal user, boolean success, long responseTime, Double cost,
                         String location) {
        this(ruleId, new Date(), trackerId, packageName, endpointName, endpointType, apiGroup, serviceName, url, user, success, responseTime, cost, location);
    }

    /**
     * A call with exactly one String after cost matches the location constructor above, because
     * Java picks fixed-arity overloads before varargs ones, and a call with none matches the
     * twelve-parameter one. This constructor is therefore reached only with two or more trailing
     * strings or an explicit String[].
     */
    public ServiceInvoke(long ruleId, String trackerId, String packageName,
                         String endpointName, String endpointType, String apiGroup, String serviceName,
                         String url, Principal user, boolean success, long responseTime, Double cost,
                         String... stringProps) {
        this(ruleId, new Date(), trackerId, packageName, endpointName, endpointType, apiGroup, serviceName, url, user, success, responseTime, cost, null, stringProps);
    }

    /**
     * The Builder constructor is private, so this is the only way to get a Builder.
     */
    public static Builder builder() {
        return new Builder();
    }

    public String getId() {
        return id;
    }


    public long getRuleId() {
        return ruleId;
    }

    public void setRuleId(long ruleId) {
        this.ruleId = ruleId;
    }

    public String getEndpointType() {
        return endpointType;
    }

    public String getEndpointName() {
        return endpointName;
    }

    public void setEndpointName(String endpointName) {
        this.endpointName = endpointName;
    }

    public void setEndpointType(String endpointType) {
        this.endpointType = endpointType;
    }

    public Date getTimeReceived() {
        return timeReceived;
    }

    public void setTimeReceived(Date timeReceived) {
        this.timeReceived = timeReceived;
    }

    public String getTrackerId() {
        return trackerId;
    }

    public void setTrackerId(String trackerId) {
        this.trackerId = trackerId;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getApiGroup() {
        return apiGroup;
    }

    public void setApiGroup(String apiGroup) {
        this.apiGroup = apiGroup;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public Double getCost() {
        return cost;
    }

    public void setCost(Double cost) {
        this.cost = cost;
    }

    public long getResponseTime() {
        return responseTime;
    }

    public void setResponseTime(long responseTime) {
        this.responseTime = responseTime;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public Map<String, Double> getDoubleProperties() {
        return doubleProperties;
    }

    public void setDoubleProperties(Map<String, Double> doubleProperties) {
        this.doubleProperties = doubleProperties;
    }

    public Map<String, String> getStringProperties() {
        return stringProperties;
    }

    public void setStringProperties(Map<String, String> stringProperties) {
        this.stringProperties = stringProperties;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder("ServiceInvoke{");
        builder.append("id=").append(id);
        builder.append(", ruleId=").append(ruleId);
        builder.append(", timeReceived=").append(timeReceived);
        builder.append(", trackerId='").append(trackerId).append('\'');
        builder.append(", packageName='").append(packageName).append('\'');
        builder.append(", endpointType='").append(endpointType).append('\'');
        builder.append(", endpointName='").append(endpointName).append('\'');
        builder.append(", apiGroup='").append(apiGroup).append('\'');
        builder.append(", serviceName='").append(serviceName).append('\'');
        builder.append(", url='").append(url).append('\'');
        builder.append(", user='").append(user).append('\'');
        builder.append(", success=").append(success);
        builder.append(", cost=").append(cost);
        builder.append(", responseTime=").append(responseTime);
        builder.append(", doubleProperties=").append(doubleProperties);
        builder.append('}');
        return builder.toString();
    }

    /**
     * A mutable holder with chained setters. Each build() call runs the main constructor again,
     * which gives a fresh time and another generateID() call, while the records share this
     * builder's map references.
     */
    public static class Builder {
        private long ruleId;
        private String trackerId;
        private String packageName;
        private String endpointName;
        private String endpointType;
        private String apiGroup;
        private String serviceName;
        private String url;
        private Principal user;
        private boolean success;
        private Double cost;
        private long responseTime;
        private String location;
        private Map<String, Double> doubleProperties;
        private Map<String, String> stringProperties;

        private Builder() {
        }

        public Builder ruleId(long ruleId) {
            this.ruleId = ruleId;
            return this;
        }

        public Builder trackerId(String trackerId) {
            this.trackerId = trackerId;
            return this;
        }

        /**
         * Copies the package name, endpoint name, type and service from the endpoint, and sets the
         * user from its "runAs" property wrapped in an EndpointUser. It overwrites any of these
         * values set earlier, and later setters overwrite it in turn. A null endpoint, or a null
         * package, throws a NullPointerException here.
         */
        public Builder endpoint(Endpoint endpoint) {
            this.packageName = endpoint.getPackage().getName();
            this.endpointName = endpoint.getName();
            this.endpointType = endpoint.getType();
            this.serviceName = endpoint.getService();
            this.user = new EndpointUser(endpoint.getProperty("runAs"));
            return this;
        }

        public Builder packageName(String packageName) {
            this.packageName = packageName;
            return this;
        }

        public Builder endpointName(String endpointName) {
            this.endpointName = endpointName;
            return this;
        }

        public Builder endpointType(String endpointType) {
            this.endpointType = endpointType;
            return this;
        }

        public Builder apiGroup(String apiGroup) {
            this.apiGroup = apiGroup;
            return this;
        }

        public Builder serviceName(String serviceName) {
            this.serviceName = serviceName;
            return this;
        }

        public Builder url(String url) {
            this.url = url;
            return this;
        }

        public Builder user(Principal user) {
            this.user = user;
            return this;
        }

        /**
         * Wraps the name in an EndpointUser so it travels the same Principal path, and the main
         * constructor then stores that object's getName() result.
         */
        public Builder user(String user) {
            this.user = new EndpointUser(user);
            return this;
        }

        public Builder success(boolean success) {
            this.success = success;
            return this;
        }

        /**
         * Takes a primitive, which is boxed on assignment. If this setter is never called, null is
         * passed through to the record.
         */
        public Builder cost(double cost) {
            this.cost = cost;
            return this;
        }

        public Builder responseTime(long responseTime) {
            this.responseTime = responseTime;
            return this;
        }

        public Builder location(String location) {
            this.location = location;
            return this;
        }

        public Builder doubleProperties(Map<String, Double> doubleProperties) {
            this.doubleProperties = doubleProperties;
            return this;
        }


        public Builder stringProperties(Map<String, String> stringProperties) {
            this.stringProperties = stringProperties;
            return this;
        }

        /**
         * Throws a NullPointerException with the given message when packageName, endpointType or
         * serviceName is null. Because endpointType is checked here, the constructor's "http"
         * fallback never applies to records made by the Builder.
         */
        public ServiceInvoke build() {
            Preconditions.checkNotNull(packageName, "packageName cannot be null");
            Preconditions.checkNotNull(endpointType, "endpointType cannot be null");
            Preconditions.checkNotNull(serviceName, "serviceName cannot be null");

            // timeReceived is the moment build() runs, not the moment the builder was created.
            // Location is the last fixed argument, so the varargs are empty.
            ServiceInvoke serviceInvoke = new ServiceInvoke(ruleId, new Date(), trackerId, packageName, endpointName,
                    endpointType, apiGroup, serviceName, url, user, success, responseTime, cost, location);
            // Replaces the constructor's maps with the builder's maps by reference. If
            // doubleProperties(...) or stringProperties(...) was never called, the matching field
            // ends up null.
            serviceInvoke.setDoubleProperties(this.doubleProperties);
            serviceInvoke.setStringProperties(this.stringProperties);
            return serviceInvoke;
        }

        /**
         * These getters let callers inspect the collected values before build(). getUser returns
         * the Principal, not the name string that the record will store.
         */
        public long getRuleId() {
            return ruleId;
        }

        public String getTrackerId() {
            return trackerId;
        }

        public String getPackageName() {
            return packageName;
        }

        public String getEndpointName() {
            return endpointName;
        }

        public String getEndpointType() {
            return endpointType;
        }

        public String getApiGroup() {
            return apiGroup;
        }

        public String getServiceName() {
            return serviceName;
        }

        public String getUrl() {
            return url;
        }

        public Principal getUser() {
            return user;
        }

        public boolean isSuccess() {
            return success;
        }

        public Double getCost() {
            return cost;
        }

        public long getResponseTime() {
            return responseTime;
        }

        public String getLocation() {
            return location;
        }

        public Map<String, Double> getDoubleProperties() {
            return doubleProperties;
        }

        public Map<String, String> getStringProperties() {
            return stringProperties;
        }
    }
}
