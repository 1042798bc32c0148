/*
 * Searches the monitor's invoke records in Solr, either from a search form model or from raw query
 * strings. Every search ends in one query path that wraps failures in a ToroException. Billing
 * builds a month range or date range for one user, asks Solr for the matching records in time
 * order together with cost statistics, and returns them with their count and total cost.
 */
package io.toro.integrate.core.monitor.search;

import io.toro.integrate.core.exception.ToroException;
import io.toro.integrate.core.monitor.search.model.MonitorSearchModel;
import io.toro.integrate.core.permissions.model.search.MonitorBill;
import io.toro.integrate.core.permissions.model.search.MonitorSolrResult;
import io.toro.integrate.core.permissions.model.search.ServiceInvoke;
import io.toro.integrate.core.solr.service.SolrService;
import io.toro.integrate.core.solr.util.SolrUtils;

import java.io.IOException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.stream.Collectors;

import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.response.FieldStatsInfo;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.client.solrj.util.ClientUtils;

/**
 * Searches the invoke records in the core package's {@code invoke_monitor} core, and bills them.
 */
@SuppressWarnings("deprecation")
public class SolrMonitorSearch implements MonitorSearch {

    private final SolrService solrService;

    public SolrMonitorSearch(SolrService solrService) {
        this.solrService = solrService;
    }

    QueryResponse query(SolrQuery query) throws ToroException {
        try {
            // RuntimeException is wrapped too, so callers see only ToroException from any search.
            return solrService.query("core", SolrService.INVOKE_MONITOR, query);
        } catch (IOException | SolrServerException | RuntimeException e) {
            throw new ToroException("Unable to search the invoke records: " + e.getMessage(), e);
        }
    }

    static void filter(SolrQuery query, String field, String[] values) {
        if (values != null && values.length > 0) {
            // Each value is escaped and quoted, and the values are joined with OR into one filter
            // query. For example, user with ["a","b"] adds user:"a" OR user:"b". A null or empty
            // array adds no filter, so that field is unrestricted.
            query.addFilterQuery(Arrays.stream(values).map(value -> field + ":\"" + ClientUtils.escapeQueryChars(value) + "\"")
                    .collect(Collectors.joining(" OR ")));
        }
    }

    /** Newest first, paged; each filter matches any of its values. */
    @Override
    public MonitorSolrResult search(MonitorSearchModel model) throws ToroException {
        // A missing or empty free-text query matches all records, leaving the filters to narrow
        // them.
        SolrQuery query = new SolrQuery(model.getSearchQuery() == null || model.getSearchQuery().isEmpty() ? "*:*" : model.getSearchQuery());
        filter(query, "id", model.getId());
        filter(query, "trackerId", model.getTrackerId());
        filter(query, "packageName", model.getPackageName());
        filter(query, "endpointType", model.getEndpointType());
        filter(query, "user", model.getUser());
        filter(query, "endpointName", model.getEndpointName());
        filter(query, "serviceName", model.getServiceName());
        filter(query, "url", model.getUrl());
        filter(query, "success", model.getSuccessString());
        // Both range bounds are inclusive. The model supplies them already formatted for Solr.
        query.addFilterQuery("timeReceived:[" + model.getStartDateString() + " TO " + model.getEndDateString() + "]");
        query.addFilterQuery("cost:[" + model.getMinCostString() + " TO " + model.getMaxCostString() + "]");
        // Pages count from 1: page 2 with a page size of 20 starts at record 20.
        query.setStart((model.getPage() - 1) * model.getPageSize());
        query.setRows(model.getPageSize());
        query.setSort("timeReceived", SolrQuery.ORDER.desc);
        return search(query);
    }

    @Override
    public MonitorSolrResult search(String searchQuery) throws ToroException {
        return search(new SolrQuery(searchQuery));
    }

    @Override
    public MonitorSolrResult search(String searchQuery, String... filter) throws ToroException {
        SolrQuery query = new SolrQuery(searchQuery);
        query.addFilterQuery(filter);
        return search(query);
    }

    @Override
    public MonitorSolrResult search(SolrQuery query) throws ToroException {
        // The requested row count is passed along with the response so the result can page.
        return new MonitorSolrResult(query(query), query.getRows());
    }

    /** The bill of a user for a month; the callers pass the user, the month and the year in that order. */
    @Override
    public MonitorBill getMonitorBill(String user, int month, int year) throws ToroException {
        return getMonitorBill(user, month, year, 0, 20);
    }

    /** As above, the records of the bill from the offset {@code start}, {@code size} of them. */
    @Override
    public MonitorBill getMonitorBill(String user, int month, int year, int start, int size) throws ToroException {
        // Calendar months count from zero, so month - 1 turns the 1-based month into the right
        // one. Month 12 starts on the first of December.
        Calendar from = new GregorianCalendar(year, month - 1, 1);
        Calendar to = (Calendar) from.clone();
        // Adding a month lets Calendar roll the year over. From the first of December, the end
        // becomes the first of January of the next year.
        to.add(Calendar.MONTH, 1);
        return getMonitorBill(user, from.getTime(), to.getTime(), start, size);
    }

    @Override
    public MonitorBill getMonitorBill(String user, Date from, Date to) throws ToroException {
        return getMonitorBill(user, from, to, 0, 20);
    }

    /** The user's records received from {@code from} up to {@code to}, their number and the sum of their costs. */
    @Override
    public MonitorBill getMonitorBill(String user, Date from, Date to, int start, int size) throws ToroException {
        SolrQuery query = new SolrQuery("*:*");
        filter(query, "user", new String[] {user});
        // The range includes from but excludes to, so a record exactly at the start of the next
        // month is not billed twice.
        query.addFilterQuery("timeReceived:[" + SolrUtils.formatDateToUTC(from) + " TO " + SolrUtils.formatDateToUTC(to) + "}");
        // Field statistics give the cost sum over every matching record, not just the returned
        // page.
        query.setGetFieldStatistics("cost");
        query.setStart(start);
        query.setRows(size);
        query.setSort("timeReceived", SolrQuery.ORDER.asc);
        QueryResponse response = query(query);
        FieldStatsInfo cost = response.getFieldStatsInfo() == null ? null : response.getFieldStatsInfo().get("cost");
        // A missing statistic or sum, as when no records match, bills as zero cost.
        double sum = cost == null || cost.getSum() == null ? 0 : ((Number) cost.getSum()).doubleValue();
        return new MonitorBill(from, to, start, response.getBeans(ServiceInvoke.class), sum, response.getResults().getNumFound());
    }
}
