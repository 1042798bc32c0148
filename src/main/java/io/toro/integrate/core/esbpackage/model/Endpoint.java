/*
 * Models one endpoint attached to a package: its type, name, target service string, enabled and
 * modifiable flags, runtime status, last startup error and string properties. JAXB writes the
 * annotated fields. XStream writes type, name, service and the flags as attributes and writes
 * properties through a map converter, leaving out status, startup error and parent package. The
 * parent package links the endpoint to its owner, and getEndpointKey, getServiceGroup and
 * getESBService are built on it; the last two resolve the service through a ServiceInvoker.
 * Instances come from the constructors, the copy constructor or the Builder, which checks type and
 * name.
 */
package io.toro.integrate.core.esbpackage.model;

import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.thoughtworks.xstream.annotations.XStreamConverter;
import com.thoughtworks.xstream.annotations.XStreamOmitField;

import io.toro.integrate.context.BeanSupplier;
import io.toro.integrate.core.endpoint.Endpoint.Status;
import io.toro.integrate.core.exception.ToroException;
import io.toro.integrate.core.invoker.ServiceInvoker;
import io.toro.integrate.core.service.InvokeableService;
import io.toro.integrate.core.service.ServiceGroup;
import io.toro.integrate.core.web.action.model.EndpointModel;
import io.toro.integrate.core.xml.xstream.MapEntryConverter;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import org.apache.commons.lang3.StringUtils;
import org.springframework.util.Assert;

/**
 * An service that will be instantiated and maintained within an ESBPackage
 */

@XmlRootElement
@XStreamAlias("endpoint")
@XmlAccessorType(XmlAccessType.NONE)
@XmlType(propOrder = {"type", "name", "service", "enabled", "modifiable", "status", "properties"})
@Deprecated
public class Endpoint implements Comparable<Endpoint>, io.toro.integrate.core.endpoint.Endpoint {
	
    @NotNull
    @XmlElement
    @Size(min = 1, max = 50)
    @XStreamAsAttribute
    private String type;
    @NotNull
    @XmlElement
    @Size(min = 1, max = 100)
    @XStreamAsAttribute
    private String name;
    @NotNull
    @XmlElement
    @Size(min = 1, max = 100)
    @XStreamAsAttribute
    private String service;
    
    @XmlElement
    @XStreamAsAttribute
    private boolean enabled = true;
    // Meant to identify that this endpoint is built into the package
    @XmlElement
    @XStreamAsAttribute
    private boolean modifiable = true;

    // JAXB writes this field but XStream skips it.
    @XmlElement
    @XStreamOmitField
    private Status status = Status.STOPPED;

    // Holds the last start failure at runtime only; with the NONE access type and no XmlElement,
    // JAXB skips it too, as does XStream.
    @XStreamOmitField
    private Throwable startupError;

    @XmlElement
    @XStreamConverter(MapEntryConverter.class)
    private Map<String, String> properties = new LinkedHashMap<>();

    // Not serialized by either mapper. It must be set through setPackage or the builder before
    // getEndpointKey, getServiceGroup or getESBService are called, since all three read it.
    @XStreamOmitField
    private ESBPackage parentPackage;

    // The invoker is obtained through this supplier when a service lookup runs, not held in an
    // instance field.
    private static final Supplier<ServiceInvoker> SERVICE_INVOKER_SUPPLIER = BeanSupplier.memoized(ServiceInvoker.class);

    /**
     * Default constructor. Starts with the stopped status.
     */
    public Endpoint() {
        this.status = Status.STOPPED;
    }

    // Copies every field, but the copy holds the same properties map and parent package instances
    // as the source, so a change made through the copy's property map also shows in the original.
    public Endpoint(final Endpoint endpoint) {
        this.type = endpoint.getType();
        this.name = endpoint.getName();
        this.service = endpoint.getService();
        this.enabled = endpoint.isEnabled();
        this.status = endpoint.getStatus();
        this.startupError = endpoint.getStartupError();
        this.properties = endpoint.getProperties();
        this.parentPackage = endpoint.getPackage();
        this.modifiable = endpoint.isModifiable();
    }

    public Endpoint(String type, String name, String service) {
        // Delegates with an empty map, with enabled and modifiable both true.
        this(type, name, service, new LinkedHashMap<>());
    }

    public Endpoint(String type, String name, String service, Map<String, String> properties) {
        this(type, name, service, true, true, properties);
    }

    /**
     * Create a Endpoint with all required and optional properties.
     * @param enabled indicates if the service is enabled
     * @param modifiable indicates if the endpoint can be modified
     * @param properties properties to pass into endpoint matching an handler implementation of {@code Endpoint}
     */
    public Endpoint(final String type,
                    final String name,
                    final String service,
                    final boolean enabled,
                    final boolean modifiable,
                    final Map<String, String> properties) {
        // The properties map is stored as given, not copied; passing null leaves it null until
        // getProperties replaces it with an empty map.
        this.type = type;
        this.name = name;
        this.service = service;
        this.enabled = enabled;
        this.modifiable = modifiable;
        this.properties = properties;
    }


    public static String getEndpointKey(EndpointModel endpointModel){
        return endpointModel.getPackageName() + "/" + endpointModel.getEndpointName();
    }

    // Joins the package name and the endpoint name with a slash, so package "orders" and name
    // "poller" give "orders/poller". The parent package must be set first. The static overload
    // builds the same form from an EndpointModel.
    public String getEndpointKey(){
        return getPackage().getName() + "/" + getName();
    }

    public static Builder builder()
    {
      return new Builder();
    }

    public boolean isModifiable() {
        return modifiable;
    }

    public void setModifiable(boolean modifiable) {
        this.modifiable = modifiable;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    // The name is trimmed on read, so a stored " poller " returns "poller"; the untrimmed value
    // stays in the field that the mappers serialize.
    public String getName() {
        if(name != null) {
            return name.trim();
        }
        return null;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getService() {
        return service;
    }

    public void setService(String service) {
        this.service = service;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public boolean isStarted() {
        return this.status == Status.STARTED;
    }

    public boolean isStartedWithError(){
        return this.status == Status.STARTED_WITH_ERROR;
    }

    public boolean isPaused() {
        return this.status == Status.PAUSED;
    }

    public boolean isStopped(){
        return this.status == Status.STOPPED;
    }

    public boolean isError() {
        return this.status == Status.ERROR;
    }

    public Throwable getStartupError() {
        return startupError;
    }

    public void setStartupError(Throwable startupError) {
        this.startupError = startupError;
    }

    // Replaces a null map with an empty LinkedHashMap and returns the live map, so callers can add
    // to it; getProperty, by contrast, returns null without creating a map.
    public Map<String, String> getProperties() {
        if(properties == null) {
            this.properties = new LinkedHashMap<String, String>();
        }

        return properties;
    }

    public void setProperties(Map<String, String> properties) {
        // Copies the argument, so later changes to the caller's map do not reach this endpoint; a
        // null argument makes the LinkedHashMap constructor throw NullPointerException.
        this.properties = new LinkedHashMap<String, String>(properties);
    }

    public String getProperty(String name) {
        return properties == null ? null : properties.get(name);
    }

    // Accepts a string array, any Iterable or a character sequence. A string is split on commas,
    // with entries trimmed and empty ones dropped, so "a, b,,c" gives [a, b, c]. A missing key or
    // any other value type yields an empty list, never null.
    public List<String> getPropertyAsList(final String key) {
      Object value = getProperties().get(key);
      final List<String> list = new LinkedList<>();

      if (value instanceof String[]) {
        list.addAll(Arrays.asList((String[]) value));
      } else if (value instanceof Iterable) {
        Iterables.addAll(list, (Iterable) value);
      } else if (value instanceof CharSequence) {
        final List<String> tokens = Splitter.on(Strings.nullToEmpty(","))
          .omitEmptyStrings()
          .trimResults()
          .splitToList((CharSequence) value);

        list.addAll(tokens);
      }

      return list;
    }

    public String getPackageName() {
        return (getPackage() != null ? getPackage().getName() : null);
      }


    @Deprecated
    public ESBPackage getPackage() {
        return this.parentPackage;
    }

  @Deprecated
    public void setPackage(ESBPackage esbPackage) {
        this.parentPackage = esbPackage;
    }


    // Both lookups pass the parent package and the service string to the ServiceInvoker;
    // getESBService casts the result, so a result that is not an InvokeableService fails with
    // ClassCastException.
    public ServiceGroup getServiceGroup() throws ToroException {
        ServiceInvoker serviceInvoker = SERVICE_INVOKER_SUPPLIER.get();
        return serviceInvoker.getServiceGroup(getPackage(), getService());
    }

    public InvokeableService getESBService() throws ToroException{
        ServiceInvoker serviceInvoker = SERVICE_INVOKER_SUPPLIER.get();
        return (InvokeableService) serviceInvoker.getService(getPackage(),getService());
    }

    @Override
    public int compareTo(@NotNull Endpoint endpoint) {
        if(!StringUtils.isEmpty(getName()) && !StringUtils.isEmpty(endpoint.getName())) {
            return getName().compareTo(endpoint.getName());
        } else if (StringUtils.isEmpty(endpoint.getName()) && StringUtils.isEmpty(getName())) {
            return 0;
        } else if (StringUtils.isEmpty(endpoint.getName())) {
            return -1;
        }
        return 1;
    }

  // Self-typed so that subclasses can chain their own setters. build throws
  // IllegalArgumentException through Spring's Assert when type or name is null or blank, but
  // service and properties stay optional and status starts at STOPPED.
  public static class Builder<B extends Builder<B>>
  {
    private String type;

    private String name;

    private boolean enabled = true;
    private boolean modifiable = true;

    private ESBPackage parentPackage;

    private String service;
    private Status status = Status.STOPPED;
    private Map<String,String> properties;
    private Throwable startupError;

    protected Builder(){}

    public B type(String type){
      this.type = type;
      return (B) this;
    }

    public B name(String name){
      this.name = name;
      return (B) this;
    }

    public B enabled(boolean enabled){
      this.enabled = enabled;
      return (B) this;
    }

    public B modifiable(boolean modifiable){
      this.modifiable = modifiable;
      return (B) this;
    }

    @Deprecated
    public B parentPackage(ESBPackage parentPackage){
      this.parentPackage = parentPackage;
      return (B) this;
    }

    public B service(String service){
      this.service = service;
      return (B) this;
    }

    public B status(Status status){
      this.status = status;
      return (B) this;
    }

    public B properties(Map<String, String> properties){
      this.properties = properties;
      return (B) this;
    }

    public Endpoint build(){
      Assert.hasText(type, "type is required");
      Assert.hasText(name, "name is required");

      // Properties reach the constructor uncopied, so the built endpoint holds the builder's map;
      // package, startup error and status are set afterwards through setters.
      final Endpoint endpoint = new Endpoint(type, name, service, enabled, modifiable, properties);
      endpoint.setPackage(parentPackage);
      endpoint.setStartupError(startupError);
      endpoint.setStatus(status);

      return endpoint;
    }
  }
}
