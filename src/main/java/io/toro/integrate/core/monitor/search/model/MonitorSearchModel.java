/*
 * Holds the criteria for a monitor search: multi-valued filters as arrays, a date range, a cost
 * range, free text and paging. It is filled either through the public constructor or through
 * SearchModelBuilder. The string getters render values for Solr range syntax and substitute "*"
 * for an unset bound. The paging getters fall back to page 1 and 20 per page when a value is null
 * or below 1. Arrays are stored and returned as given, without copying.
 */
package io.toro.integrate.core.monitor.search.model;

import io.toro.integrate.core.solr.util.SolrUtils;

import java.util.Date;

public class MonitorSearchModel {
  private String[] id;
  private String[] trackerId;
  private String[] packageName;
  private String[] endpointType;
  private String[] user;
  private String[] endpointName;
  private String[] serviceName;
  private String[] url;
  private Boolean[] success;
  private Date startDate;
  private Date endDate;
  private Double minCost;
  private Double maxCost;
  private String searchQuery;
  /**
   * These initial values last only for the no-arg constructor; both other constructors overwrite
   * them with the passed values, possibly null, which the getters then replace.
   */
  private Integer pageSize = 20;
  private Integer page = 1;

  public MonitorSearchModel() {
  }

  public MonitorSearchModel(
      String[] id,
      String[] trackerId,
      String[] packageName,
      String[] endpointType,
      String[] user,
      String[] endpointName,
      String[] serviceName,
      String[] url,
      Boolean[] success,
      Date startDate,
      Date endDate,
      Double minCost,
      Double maxCost,
      String searchQuery,
      Integer pageSize,
      Integer page) {
    super();
    this.id = id;
    this.trackerId = trackerId;
    this.packageName = packageName;
    this.endpointType = endpointType;
    this.user = user;
    this.endpointName = endpointName;
    this.serviceName = serviceName;
    this.url = url;
    this.success = success;
    this.startDate = startDate;
    this.endDate = endDate;
    this.minCost = minCost;
    this.maxCost = maxCost;
    this.searchQuery = searchQuery;
    this.pageSize = pageSize;
    this.page = page;
  }

  /**
   * Private, so the builder path reaches it only through SearchModelBuilder.buildModel.
   */
  private MonitorSearchModel(SearchModelBuilder buildFrom) {
    this.id = buildFrom.id;
    this.trackerId = buildFrom.trackerId;
    this.packageName = buildFrom.packageName;
    this.endpointType = buildFrom.endpointType;
    this.user = buildFrom.user;
    this.endpointName = buildFrom.endpointName;
    this.serviceName = buildFrom.serviceName;
    this.url = buildFrom.url;
    this.success = buildFrom.success;
    this.startDate = buildFrom.startDate;
    this.endDate = buildFrom.endDate;
    this.minCost = buildFrom.minCost;
    this.maxCost = buildFrom.maxCost;
    this.searchQuery = buildFrom.searchQuery;
    this.page = buildFrom.page;
    this.pageSize = buildFrom.pageSize;
  }

  public String[] getId() {
    return id;
  }

  public String[] getTrackerId() {
    return trackerId;
  }

  public String[] getPackageName() {
    return packageName;
  }

  public String[] getEndpointType() {
    return endpointType;
  }

  public String[] getUser() {
    return user;
  }

  public String[] getEndpointName() {
    return endpointName;
  }

  public String[] getServiceName() {
    return serviceName;
  }

  public String[] getUrl() {
    return url;
  }

  public Boolean[] getSuccess() {
    return success;
  }

  /**
   * Each element is unboxed to a boolean, so a null element throws NullPointerException. For
   * example, {true, false} gives {"true", "false"}, a null array gives null and an empty array
   * gives an empty one.
   */
  public String[] getSuccessString() {
    if (success == null) {
      return null;
    }
    final String[] successString = new String[success.length];
    for (int i = 0; i < success.length; i++) {
      successString[i] = Boolean.toString(success[i]);
    }
    return successString;
  }

  public Date getStartDate() {
    return startDate;
  }

  public String getStartDateString() {
    // "*" is Solr's open range bound, so a missing start or end date leaves that side of the range
    // unbounded.
    return startDate != null ? SolrUtils.formatDateToUTC(startDate) : "*";
  }

  public String getEndDateString() {
    return endDate != null ? SolrUtils.formatDateToUTC(endDate) : "*";
  }

  public Date getEndDate() {
    return endDate;
  }

  public Double getMinCost() {
    return minCost;
  }

  public String getMinCostString() {
    // String.valueOf renders the Double as is, e.g. 2.5 becomes "2.5"; an unset cost becomes the
    // open bound "*".
    return minCost != null ? String.valueOf(minCost) : "*";
  }

  public Double getMaxCost() {
    return maxCost;
  }

  public String getMaxCostString() {
    return maxCost != null ? String.valueOf(maxCost) : "*";
  }

  public String getSearchQuery() {
    return searchQuery;
  }

  public Integer getPageSize() {
    // Null or values below 1 fall back to 20, e.g. 0 gives 20 and 50 stays 50.
    return pageSize != null && pageSize >= 1 ? pageSize : 20;
  }

  public Integer getPage() {
    // Null or values below 1 fall back to the first page, e.g. -3 gives 1.
    return page != null && page >= 1 ? page : 1;
  }

  public static class SearchModelBuilder {
    private String[] id;
    private String[] trackerId;
    private String[] packageName;
    private String[] endpointType;
    private String[] user;
    private String[] endpointName;
    private String[] serviceName;
    private String[] url;
    private Boolean[] success;
    private Date startDate;
    private Date endDate;
    private Double minCost;
    private Double maxCost;
    private String searchQuery;
    /**
     * These defaults are always overwritten, because the only constructor assigns page and
     * pageSize from its arguments.
     */
    private Integer pageSize = 20;
    private Integer page = 1;

    /**
     * The ranges and paging must be supplied up front, nulls allowed, while the array filters and
     * free text are optional and are added through the with methods.
     */
    public SearchModelBuilder(
        Date startDate, Date endDate, Double minCost, Double maxCost, Integer page, Integer pageSize) {
      this.startDate = startDate;
      this.endDate = endDate;
      this.minCost = minCost;
      this.maxCost = maxCost;
      this.page = page;
      this.pageSize = pageSize;
    }

    public SearchModelBuilder withId(String[] id) {
      this.id = id;
      return this;
    }

    public SearchModelBuilder withTrackerId(String[] trackerId) {
      this.trackerId = trackerId;
      return this;
    }

    public SearchModelBuilder withPackageName(String[] packageName) {
      this.packageName = packageName;
      return this;
    }

    public SearchModelBuilder withEndpointType(String[] endpointType) {
      this.endpointType = endpointType;
      return this;
    }

    public SearchModelBuilder withUser(String[] user) {
      this.user = user;
      return this;
    }

    public SearchModelBuilder withEndpointName(String[] endpointName) {
      this.endpointName = endpointName;
      return this;
    }

    public SearchModelBuilder withServiceName(String[] serviceName) {
      this.serviceName = serviceName;
      return this;
    }

    public SearchModelBuilder withUrl(String[] url) {
      this.url = url;
      return this;
    }

    public SearchModelBuilder withSuccess(Boolean[] success) {
      // Unlike the other with methods, a null here becomes an empty array, so getSuccessString
      // then returns an empty array rather than null; never calling this leaves success null.
      this.success = success != null ? success : new Boolean[0];
      return this;
    }

    public SearchModelBuilder withSearchQuery(String query) {
      this.searchQuery = query;
      return this;
    }

    /**
     * Each call creates a new model that shares this builder's arrays and dates rather than copies
     * of them.
     */
    public MonitorSearchModel buildModel() {
      return new MonitorSearchModel(this);
    }
  }
}
