/*
 * Snapshot of one monitored HTTP call: the servlet request and response, the request URL, the user
 * Principal, the API group, the package name and the ServiceMeta being invoked. Instances are made
 * through the nested Builder, which is seeded with request and response and defaults the URL to
 * the request URI. A built instance is what ServiceInvokeEvaluator.evaluate receives, and
 * populateMapWithFields copies its monitoring-relevant fields into a caller's map.
 */
package io.toro.integrate.core.monitoring;

import io.toro.integrate.core.service.ServiceMeta;

import java.security.Principal;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public final class MonitorInvoke {

  private final String packageName;
  private final String url;
  private final Principal user;
  private final String apiGroup;
  private final ServiceMeta service;

  private final HttpServletRequest request;
  private final HttpServletResponse response;

  /**
   * Copies the builder's current values without validation, so any setter not called leaves its
   * field null.
   */
  public MonitorInvoke(Builder builder) {
    this.packageName = builder.packageName;
    this.url = builder.url;
    this.user = builder.user;
    this.service = builder.service;
    this.apiGroup = builder.apiGroup;
    this.request = builder.request;
    this.response = builder.response;

  }

  public HttpServletRequest getRequest() {
    return request;
  }

  public HttpServletResponse getResponse() {
    return response;
  }

  public String getApiGroup() {
    return apiGroup;
  }

  public String getPackageName() {
    return packageName;
  }

  public String getUrl() {
    return url;
  }

  public Principal getUser() {
    return user;
  }

  public ServiceMeta getService() {
    return service;
  }

  /**
   * Requires service and its service group to be non-null, otherwise a NullPointerException is
   * thrown. Existing entries under these keys are replaced. url, request and response are not
   * copied, and null user, apiGroup or packageName are put as null if the map allows it.
   */
  public void populateMapWithFields(Map<String, Object> map) {
    map.put("user", user);
    map.put("apiGroup", apiGroup);
    map.put("packageName", packageName);
    map.put("serviceName", service.getServiceName());
    map.put("serviceGroupName", service.getServiceGroup().getName());
    map.put("serviceMeta", service);
  }

  public static class Builder {
    private final HttpServletRequest request;
    private final HttpServletResponse response;
    private String packageName;
    private String url;
    private Principal user;
    private ServiceMeta service;
    private String apiGroup;

    /**
     * request must be non-null because its URI is read here. A later url(...) call overrides this
     * default.
     */
    public Builder(HttpServletRequest request, HttpServletResponse response) {
      this.request = request;
      this.response = response;
      url(request.getRequestURI());
    }

    public Builder apiGroup(String apiGroup) {
      this.apiGroup = apiGroup;
      return this;
    }

    public Builder service(ServiceMeta service) {
      this.service = service;
      return this;
    }

    public Builder url(String url) {
      this.url = url;
      return this;
    }

    public Builder packageName(String packageName) {
      this.packageName = packageName;
      return this;
    }

    public Builder user(Principal user) {
      this.user = user;
      return this;
    }

    /**
     * Each call builds a new instance from the builder's state at that moment, so the builder can
     * be adjusted and reused.
     */
    public MonitorInvoke build() {
      return new MonitorInvoke(this);
    }
  }
}
