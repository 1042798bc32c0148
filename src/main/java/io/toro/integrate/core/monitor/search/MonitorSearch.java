/*
 * Declares searches over monitor records held in Solr. Free text, text with filters, a
 * MonitorSearchModel or a raw SolrQuery each return a MonitorSolrResult. Billing summaries for a
 * package are available by calendar year and month or by date range, each optionally paged. The
 * SolrQuery overload overrides the inherited one and narrows its return type to MonitorSolrResult.
 */
package io.toro.integrate.core.monitor.search;

import io.toro.integrate.core.exception.ToroException;
import io.toro.integrate.core.monitor.search.model.MonitorSearchModel;
import io.toro.integrate.core.permissions.model.search.MonitorBill;
import io.toro.integrate.core.permissions.model.search.MonitorSolrResult;
import io.toro.integrate.core.solr.search.SolrSearch;

import java.util.Date;

import org.apache.solr.client.solrj.SolrQuery;

public interface MonitorSearch extends SolrSearch {

  MonitorSolrResult search(String searchQuery) throws ToroException;

  MonitorSolrResult search(String searchQuery, String... filter) throws ToroException;

  MonitorSolrResult search(MonitorSearchModel searchModel) throws ToroException;

  @Override
  MonitorSolrResult search(SolrQuery query) throws ToroException;

  MonitorBill getMonitorBill(String packageName, int year, int month) throws ToroException;

  MonitorBill getMonitorBill(String packageName, int year, int month, int page, int pageSize)
      throws ToroException;

  MonitorBill getMonitorBill(String packageName, Date from, Date to) throws ToroException;

  MonitorBill getMonitorBill(String packageName, Date from, Date to, int page, int pageSize)
      throws ToroException;
}
