/*
 * Wraps another ESBPackage so that it reports itself as the core package while using the wrapped
 * package's parent and own class loaders, and it also builds the default core package definition.
 * getDefaultConfiguredPackage fills a plain ESBPackage with three JMS destinations, two Solr cores
 * and five endpoints, then wraps it. Callers therefore get a CoreESBPackage whose getName returns
 * the core name whatever name the inner package holds.
 */
package io.toro.integrate.core.esbpackage.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.google.common.collect.ImmutableList;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;

import io.toro.integrate.core.util.Build;
import io.toro.integrate.tracker.constant.DefaultDocumentType;

import java.net.URI;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

/**
 * The core package. It wraps another ESBPackage and uses that package's class loaders.
 */
@XmlRootElement
@XStreamAlias("esb-package")
@XmlAccessorType(XmlAccessType.NONE)
@XmlType(propOrder = {"id", "name", "status", "contextPath",
  "version", "enabled", "dependsOnPackages", "startupServices", "shutdownServices",
  "jmsDestinations", "endpoints"})
@Deprecated
public class CoreESBPackage extends ESBPackage {

  @XStreamOmitField
  @JsonIgnore
  @XmlTransient
  public static final String CORE_PACKAGE_NAME = "core";

  @XStreamOmitField
  @JsonIgnore
  @XmlTransient
  public static final String TRACKER_LISTENER_NAME = "tracker-listener";
  @XStreamOmitField
  @JsonIgnore
  @XmlTransient
  public static final String MONITOR_LISTENER_NAME = "monitor-listener";

  // The wrapped package, kept in its own field so that the class-loader overrides delegate to it.
  // It is excluded from XStream, JSON and JAXB output.
  @XStreamOmitField
  @JsonIgnore
  @XmlTransient
  private final ESBPackage esbPackage;

  // Private, so instances come only from wrapESBPackage or getDefaultConfiguredPackage; the
  // superclass is built from the same package that is passed in.
  private CoreESBPackage(ESBPackage esbPackage) {
    super(esbPackage);
    this.esbPackage = esbPackage;
  }

  public static ESBPackage wrapESBPackage(ESBPackage esbPackage) {
    return new CoreESBPackage(esbPackage);
  }

  /**
   * The default vanilla configured core package
   * @return default configured core package
   */
  public static ESBPackage getDefaultConfiguredPackage(){
    // A plain ESBPackage is filled first and wrapped only at the end, so every setter here acts on
    // the inner package; the context path is empty and the version comes from the running build.
    ESBPackage esbPackage = new ESBPackage();

    esbPackage.setName(CORE_PACKAGE_NAME);
    esbPackage.setContextPath("");
    esbPackage.setEnabled(true);
    esbPackage.setVersion(Build.getVersion());

    /**************************
     * JMS DESTINATIONS
     *
     *************************/

    LinkedList<JMSDestination> jmsDestination = new LinkedList<>();

    // Two queues and one topic; the two queue names match the destinationName properties of the
    // two JMS listener endpoints below.
    jmsDestination.add(new JMSDestination("queue", "io.toro.integrate.Tracker",
      "io.toro.integrate.tracker.model.jms.TrackerJMSMessage"));
    jmsDestination.add(new JMSDestination("queue", "io.toro.integrate.Monitor",
      "io.toro.integrate.core.permissions.model.search.ServiceInvoke"));
    jmsDestination.add(new JMSDestination("topic", "io.toro.integrate.alert.AlertQueue",
      "io.toro.integrate.core.jms.model.AlertJMSMessage"));

    esbPackage.setJmsDestinations(jmsDestination);

    /**************************
     * SOLR CORES
     *
     *************************/
    esbPackage.setSolrCores(new LinkedList<>(ImmutableList.of(new SolrCore("tracker", true),
      new SolrCore("invoke_monitor", true))));



    /**************************
     * ENDPOINTS
     *
     *************************/
    LinkedList<Endpoint> endpoints = new LinkedList<>();
    // A new map is assigned before each endpoint because the Endpoint constructor keeps the map it
    // is given without copying it; reusing one map would make the endpoints share and overwrite
    // each other's properties.
    Map<String, String> properties = new HashMap<>();

    /**
     * Tracker JMS Listener
     */
    properties.put("transacted", "false");
    properties.put("destinationType", "queue");
    properties.put("destinationName", "io.toro.integrate.Tracker");
    properties.put("track", "false");
    properties.put("acknowledgement", "2");
    properties.put("documentType", DefaultDocumentType.JMS.name());

    endpoints.add(new Endpoint(
      "jms-listener",
      TRACKER_LISTENER_NAME,
      "bean:trackerJmsMessageListener/public void io.toro.integrate.tracker.jms.TrackerJmsMessageListener.onMessage(javax.jms.Message)",
      true,
      true,
      properties));

    /**
     * Monitor JMS Listener
     */
    properties = new HashMap<>();
    properties.put("transacted", "false");
    properties.put("destinationType", "queue");
    properties.put("destinationName", "io.toro.integrate.Monitor");
    properties.put("track", "false");
    properties.put("acknowledgement", "2");
    properties.put("documentType", DefaultDocumentType.JMS.name());

    endpoints.add(new Endpoint(
      "jms-listener",
      MONITOR_LISTENER_NAME,
      "bean:monitorJmsListener/public void io.toro.integrate.core.permissions.jms.MonitorJMSMessageListener.onMessage(javax.jms.Message)",
      true,
      true,
      properties));

    /**
     * CEJI
     *
     */
    properties = new HashMap<>();

    // The arguments after the service string are enabled, then modifiable; this chat endpoint is
    // the only one here created disabled, and it gets an empty property map.
    endpoints.add(new Endpoint(
      "jabber",
      "CEJI",
      "java:io.toro.ceji.ChatCommandDispatcher/public void io.toro.ceji.ChatCommandDispatcher.processMessage(org.jivesoftware.smack.chat.Chat,org.jivesoftware.smack.packet.Message)",
      false,
      true,
      properties));

    /**
     * Resource Usage Sampler
     */
    properties = new HashMap<>();

    properties.put("schedule", "repeating:10");
    properties.put("track", "false");
    properties.put("stateful", "false");
    properties.put("documentType", DefaultDocumentType.SCHEDULER.name());


    // The resource sampler is the only endpoint here marked not modifiable; its schedule value is
    // passed on as a plain string.
    endpoints.add(new Endpoint("scheduler",
      "resource-sampler",
      "bean:resourceUsageService/public void io.toro.integrate.vmstats.ResourceUsageService.takeSample()",
      true,
      false,
      properties));

    /**
     * FluxProcessor
     */
    properties = new HashMap<>();

    properties.put("schedule", "repeating:1");
    properties.put("track", "false");

    // Unlike the resource sampler, the flux scheduler carries no documentType or stateful
    // property.
    endpoints.add(new Endpoint("scheduler",
      "flux-scheduler",
      "bean:fluxProcessService/public void io.toro.fluxengine." +
        "service.FluxProcessService.process()",
      true,
      true,
      properties));

    esbPackage.setEndpoints(endpoints);

    // Wrapping makes the returned package answer getName with the core name and delegate its class
    // loaders to the package built above.
    return new CoreESBPackage(esbPackage);
  }


  // Always returns the constant core name, regardless of the wrapped package's name or any name
  // set on this object.
  @Override
  public String getName() {
    return CORE_PACKAGE_NAME;
  }

  // Final, so subclasses cannot change the delegation; both class loaders come from the wrapped
  // package, so classes resolve exactly as they would for it.
  @Override
  public final ClassLoader getParentClassLoader() {
    return esbPackage.getParentClassLoader();
  }

  @Override
  public final ClassLoader getClassLoader() {
    return esbPackage.getClassLoader();
  }

  // Returns a fixed documentation address and takes nothing from the wrapped package.
  @Override
  public URI getDocPage() {
    return URI.create("http://docs.product.example/");
  }
}
