/*
 * Checks an invoke against the monitor rules before it runs. For the first matching rule it makes
 * one Solr count-and-cost query for each of five time windows, from the month down to the minute,
 * then checks the rule's per-window invoke limits. When the invoke is allowed, it returns the
 * counts and costs and also stores them as attributes on the HTTP request, if there is one. Rules
 * are read afresh on every call.
 */
package io.toro.integrate.core.monitoring;

import io.toro.integrate.core.exception.ToroException;
import io.toro.integrate.core.http.ESBHTTPConstants;
import io.toro.integrate.core.monitor.Rule;
import io.toro.integrate.core.monitor.search.MonitorSearch;
import io.toro.integrate.core.monitoring.exception.MonitorException;
import io.toro.integrate.core.monitoring.exception.MonitorLimitException;
import io.toro.integrate.core.permissions.model.MonitorRule;
import io.toro.integrate.core.permissions.model.User;

import java.util.Optional;

import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.response.FieldStatsInfo;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.client.solrj.util.ClientUtils;

/**
 * Finds the first enabled rule, by priority, that an invoke matches; counts the invokes and sums
 * the costs that the rule recorded for the user over the last month, week, day, hour and minute
 * (the current ones for a {@code CALENDAR} rule); refuses the invoke when a limit is reached.
 */
public class SolrServiceInvokeEvaluator implements ServiceInvokeEvaluator {

    /**
     * Index order is month, week, day, hour, minute. It must match the limits and names arrays
     * below.
     */
    private static final String[] ROLLING = {"NOW-1MONTH", "NOW-7DAYS", "NOW-1DAY", "NOW-1HOUR", "NOW-1MINUTE"};
    /**
     * The calendar week is today plus the six days before it, counted from midnight, not a week
     * starting on a fixed weekday.
     */
    private static final String[] CALENDAR = {"NOW/MONTH", "NOW/DAY-6DAYS", "NOW/DAY", "NOW/HOUR", "NOW/MINUTE"};

    private final MonitorRuleService monitorRuleService;
    private final MonitorSearch monitorSearch;

    public SolrServiceInvokeEvaluator(MonitorRuleService monitorRuleService, MonitorSearch monitorSearch) {
        this.monitorRuleService = monitorRuleService;
        this.monitorSearch = monitorSearch;
    }

    @Override
    public MonitorStats evaluate(MonitorInvoke invoke) throws MonitorLimitException {
        // The enabled rules come in priority order, so findFirst picks the highest-priority match
        // and ignores any later ones.
        Optional<MonitorRule> matched = monitorRuleService.getEnabledMonitorRules().stream().filter(rule -> rule.matches(
                invoke.getPackageName(), invoke.getApiGroup(), invoke.getService(), invoke.getUrl(), invoke.getUser())).findFirst();
        if (!matched.isPresent()) {
            // With no matching rule the invoke is allowed with zero counts, and no request
            // attributes are set.
            return new MonitorStats(null, new InvokeSummary(InvokeCount.EMPTY_INVOKES, InvokeCost.EMPTY_COST));
        }
        MonitorRule rule = matched.get();
        String[] windows = rule.getRuleDateType() == Rule.Limit.DateType.CALENDAR ? CALENDAR : ROLLING;
        long[] counts = new long[windows.length];
        double[] costs = new double[windows.length];
        // Invokes without a user are counted under the anonymous user name, so all of them share
        // one budget.
        String user = invoke.getUser() == null ? User.ANONYMOUS_USER_NAME : invoke.getUser().getName();
        for (int i = 0; i < windows.length; i++) {
            // Only records of this rule are counted, so a user's usage under another rule does not
            // count here.
            SolrQuery query = new SolrQuery("ruleId:" + rule.getRuleId() + " AND user:\"" + ClientUtils.escapeQueryChars(user)
                    + "\" AND timeReceived:[" + windows[i] + " TO NOW]");
            // No documents are fetched; only the match count and the cost statistics are read.
            query.setRows(0);
            query.setGetFieldStatistics("cost");
            QueryResponse response;
            try {
                response = monitorSearch.search(query).getQueryResponse();
            } catch (ToroException e) {
                throw new MonitorException(e.getMessage(), e);
            }
            counts[i] = response.getResults().getNumFound();
            FieldStatsInfo cost = response.getFieldStatsInfo() == null ? null : response.getFieldStatsInfo().get("cost");
            // A window with no records has no cost sum and counts as zero.
            costs[i] = cost == null || cost.getSum() == null ? 0 : ((Number) cost.getSum()).doubleValue();
        }
        InvokeCount invokeCount = new InvokeCount(counts[0], counts[1], counts[2], counts[3], counts[4]);
        InvokeCost invokeCost = new InvokeCost(costs[0], costs[1], costs[2], costs[3], costs[4]);
        Integer[] limits = {rule.getInvokesPerMonth(), rule.getInvokesPerWeek(), rule.getInvokesPerDay(), rule.getInvokesPerHour(),
            rule.getInvokesPerMinute()};
        String[] names = {"invokesPerMonth", "invokesPerWeek", "invokesPerDay", "invokesPerHour", "invokesPerMinute"};
        // Limits are checked from the minute window up, so when several are reached the shortest
        // window's limit is reported.
        for (int i = limits.length - 1; i >= 0; i--) {
            // The check is counts >= limit because the count does not include this invoke. With
            // invokesPerMinute 10 and 10 records in the last minute, the eleventh invoke is
            // refused. A null limit is not enforced.
            if (limits[i] != null && counts[i] >= limits[i]) {
                throw new MonitorLimitException(rule, invokeCount, names[i], limits[i]);
            }
        }
        InvokeSummary summary = new InvokeSummary(invokeCount, invokeCost);
        MonitorStats stats = new MonitorStats(rule, summary);
        // Attributes are set only after every limit has passed, so a refused invoke leaves the
        // request untouched.
        if (invoke.getRequest() != null) {
            invoke.getRequest().setAttribute(ESBHTTPConstants.ESB_MONITOR_RULE, rule);
            invoke.getRequest().setAttribute(ESBHTTPConstants.ESB_MONITOR_INVOKE_COUNTS, invokeCount);
            invoke.getRequest().setAttribute(ESBHTTPConstants.ESB_MONITOR_INVOKE_COST, invokeCost);
            invoke.getRequest().setAttribute(ESBHTTPConstants.ESB_MONITOR_INVOKE_SUMMARY, summary);
            invoke.getRequest().setAttribute(ESBHTTPConstants.ESB_MONITOR_STATS, stats);
        }
        return stats;
    }
}
