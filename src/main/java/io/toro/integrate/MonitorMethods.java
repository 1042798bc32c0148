/*
 * Wraps monitor search, monitor rule storage and invoke evaluation as static methods that return
 * GloopModel outputs. It also provides helpers that keep a per-request cost in a servlet request
 * attribute. Services are reached through Supplier fields built by BeanSupplier and fetched with
 * get() inside each call. Each model-returning method parses a Gloop document string into an
 * output model, takes the named child, stores the service result in it and returns the outer
 * model. The three cost helpers share one attribute: setMonitorCost writes or removes it,
 * addMonitorCost adds to it, and getMonitorCost reads it with 1.0 as the fallback.
 */
package io.toro.integrate;

import io.toro.gloop.annotation.GloopComment;
import io.toro.gloop.annotation.GloopObjectParameter;
import io.toro.gloop.annotation.GloopParameter;
import io.toro.gloop.object.property.GloopModel;
import io.toro.gloop.object.property.GloopObject;
import io.toro.integrate.context.BeanSupplier;
import io.toro.integrate.core.exception.ToroException;
import io.toro.integrate.core.http.ESBHTTPConstants;
import io.toro.integrate.core.monitor.search.MonitorSearch;
import io.toro.integrate.core.monitor.search.model.MonitorSearchModel;
import io.toro.integrate.core.monitoring.MonitorInvoke;
import io.toro.integrate.core.monitoring.MonitorRuleService;
import io.toro.integrate.core.monitoring.ServiceInvokeEvaluator;
import io.toro.integrate.core.monitoring.exception.MonitorException;
import io.toro.integrate.core.permissions.model.MonitorRule;
import io.toro.integrate.core.permissions.model.search.ServiceInvoke;
import io.toro.integrate.core.service.ServiceGroupMeta;
import io.toro.integrate.core.service.ServiceMeta;
import io.toro.integrate.core.solr.model.search.SearchResult;

import java.util.Date;
import java.util.function.Supplier;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.security.core.context.SecurityContextHolder;

/**
 * A collection of integration methods for Monitors services and resources
 */
public final class MonitorMethods {

    /**
     * Each Supplier pairs a bean name with its type. get() is called only inside the methods,
     * never while the class is being initialised.
     */
    private static Supplier<MonitorSearch> monitorSearch =
            BeanSupplier.memoized("monitorSearch", MonitorSearch.class);

    private static Supplier<MonitorRuleService> monitorRuleService =
            BeanSupplier.memoized("monitorRuleService", MonitorRuleService.class);


    private static Supplier<ServiceInvokeEvaluator> serviceInvokeEvaluator =
            BeanSupplier.memoized("serviceInvokeEvaluator", ServiceInvokeEvaluator.class);


    /**
     * The Gloop document for searchMonitor's output is an outer output model holding a
     * searchResult child, and searchMonitor reads that child back by the same name.
     */
    private static final String SEARCH_RESULT_OUTPUT =
            "output{\n" +
                    "searchResult#io.toro.integrate.monitor.SearchResult{\n" +
                    "}\n" +
                    "}";

    /**
     * Serves as the input shape for saveMonitorRule and is also embedded in MONITOR_RULE_OUTPUT,
     * so the saved and the returned rule share one type.
     */
    private static final String MONITOR_RULE = "monitorRule#io.toro.integrate.monitor.MonitorRule{\n" +
            "}";

    /**
     * Wraps MONITOR_RULE in a monitorRule model, and both getMonitorRule overloads read the child
     * by that name.
     */
    private static final String MONITOR_RULE_OUTPUT =
            "monitorRule{\n" +
                    MONITOR_RULE +
                    "\n" +
                    "}";

    /**
     * Shared by all four getMonitorBill overloads, each of which fills its monitorBill child.
     */
    private static final String MONITOR_BILL_OUTPUT =
            "monitorBill{\n" +
                    "monitorBill#io.toro.integrate.monitor.MonitorBill{\n" +
                    "}\n" +
                    "}";

    /**
     * The output shape of canExecute, whose evaluation result goes into monitorStats.
     */
    private static final String MONITOR_STATS_OUTPUT =
            "monitorStats{\n" +
                    "monitorStats#io.toro.integrate.monitor.MonitorStats{\n" +
                    "}\n" +
                    "}";


    private static final String SERVICE_INVOKE = "serviceInvoke#io.toro.integrate.monitor.ServiceInvoke{\n" +
            "}";


    /**
     * The output of both list methods, each of which places a whole list of rules in the
     * monitorRules child.
     */
    private static final String MONITOR_RULES =
            "monitorRules{\n" +
                    "  monitorRules#io.toro.integrate.monitor.MonitorRule[]{\n" +
                    "  }\n" +
                    "}";



    /**
     * A package-private constructor with no arguments; all the behaviour is static.
     */
    MonitorMethods(){}


    /**
     * The annotation and the parse below both use SEARCH_RESULT_OUTPUT, so the declared output
     * shape and the returned one match.
     */
    @GloopObjectParameter(SEARCH_RESULT_OUTPUT)
    @GloopComment("Search monitor index")
    public static GloopModel searchMonitor(String query, String[] id, String[] trackerId, String[] packageName,
                                           String[] endpointType, String[] user, String[] endpointName,
                                           String[] serviceName, String[] url, Boolean[] success, Date startDate,
                                           Date endDate, Double minCost, Double maxCost,
                                           @GloopParameter(defaultValue = "10") int pageSize,
                                           @GloopParameter(defaultValue = "1") int page)
            throws ToroException {

        // A value of -1 for either cost becomes null before the model is built, e.g. minCost -1.0
        // and maxCost 5.0 become null and 5.0. The null check comes first because comparing a null
        // Double to -1 would unbox it and throw. Only exactly -1.0 is caught, so -0.5 passes
        // through unchanged.
        if (minCost != null && minCost == -1)
            minCost = null;

        if (maxCost != null && maxCost == -1)
            maxCost = null;

        // The argument order differs from this method's parameters: query moves after the cost
        // bounds, and the paging values come last, defaulting to 10 and 1 for Gloop callers that
        // omit them.
        MonitorSearchModel searchModel =
                new MonitorSearchModel(id, trackerId, packageName, endpointType, user, endpointName,
                        serviceName, url, success, startDate, endDate, minCost, maxCost, query,
                        pageSize, page);

        GloopModel outputModel =
                (GloopModel) GloopObject.fromGloopDoc(SEARCH_RESULT_OUTPUT);

        SearchResult<ServiceInvoke> searchResult =
                monitorSearch.get().search(searchModel);

        // The child is looked up by the name given in SEARCH_RESULT_OUTPUT, so renaming one
        // requires renaming the other.
        GloopModel searchResultModel = (GloopModel) outputModel.get("searchResult");

        searchResultModel.setValue(searchResult);

        return outputModel;

    }



    @GloopComment("Search monitor index")
    public static void deleteMonitorRule(@GloopParameter(allowNull = false) Long ruleId) throws ToroException{
        // ruleId is declared non-null for Gloop callers; the deletion itself is done entirely by
        // the rule service.
        monitorRuleService.get().deleteMonitorRule(ruleId);
    }

    public static void saveMonitorRule(@GloopObjectParameter(MONITOR_RULE) @GloopParameter(allowNull = false)
                                               GloopModel model ) throws ToroException{
        // The incoming model, shaped by MONITOR_RULE, is converted to a MonitorRule first, so the
        // service receives the typed object rather than the model.
        monitorRuleService.get().saveMonitorRule(model.getValue(MonitorRule.class));
    }


    @GloopObjectParameter(MONITOR_RULES)
    public static GloopModel getAllMonitorRules() throws ToroException{

        // The output model is parsed anew on each call instead of being kept in a field, because
        // each call fills it with its own result.
        GloopModel outputModel =
                (GloopModel) GloopObject.fromGloopDoc(MONITOR_RULES);

        GloopModel rules = (GloopModel) outputModel.get("monitorRules");

        // Every stored rule goes into the list child, and getEnabledMonitorRules differs from this
        // method only in the service call.
        rules.setValue( monitorRuleService.get().getAllMonitorRules() );

        return outputModel;
    }



    @GloopObjectParameter(MONITOR_RULES)
    public static GloopModel getEnabledMonitorRules() throws ToroException{

        GloopModel outputModel =
                (GloopModel) GloopObject.fromGloopDoc(MONITOR_RULES);

        GloopModel rules = (GloopModel) outputModel.get("monitorRules");

        // Has the same structure as getAllMonitorRules but is filled only with the rules the
        // service reports as enabled.
        rules.setValue( monitorRuleService.get().getEnabledMonitorRules() );

        return outputModel;
    }



    @GloopObjectParameter(MONITOR_RULE_OUTPUT)
    public static GloopModel getMonitorRule(@GloopParameter(allowNull = false) Long ruleId) throws ToroException{

        GloopModel outputModel =
                (GloopModel) GloopObject.fromGloopDoc(MONITOR_RULE_OUTPUT);

        GloopModel rules = (GloopModel) outputModel.get("monitorRule");

        // Looks the rule up by its numeric id; the String overload below looks it up by name and
        // fills the same output shape.
        rules.setValue( monitorRuleService.get().getMonitorRule(ruleId) );

        return outputModel;
    }


    @GloopObjectParameter(MONITOR_RULE_OUTPUT)
    public static GloopModel getMonitorRule(@GloopParameter(allowNull = false) String name) throws ToroException{

        GloopModel outputModel =
                (GloopModel) GloopObject.fromGloopDoc(MONITOR_RULE_OUTPUT);

        GloopModel rules = (GloopModel) outputModel.get("monitorRule");

        // The overload is chosen by the argument's type: a String name selects this one and a Long
        // id selects the other.
        rules.setValue( monitorRuleService.get().getMonitorRule(name) );

        return outputModel;
    }


    @GloopObjectParameter(MONITOR_BILL_OUTPUT)
    public static GloopModel getMonitorBill(String username, int month, int year) throws ToroException{

        GloopModel outputModel =
                (GloopModel) GloopObject.fromGloopDoc(MONITOR_BILL_OUTPUT);

        GloopModel rules = (GloopModel) outputModel.get("monitorBill");

        // Gets the bill for one user over a month given as month and year numbers, which are
        // passed to the search service unchanged.
        rules.setValue( monitorSearch.get().getMonitorBill(username, month, year) );

        return outputModel;
    }


    @GloopObjectParameter(MONITOR_BILL_OUTPUT)
    public static GloopModel getMonitorBill(String username, int month, int year,
                                   @GloopParameter(allowNull = false) int start,
                                   @GloopParameter(allowNull = false) int size) throws ToroException{

        GloopModel outputModel =
                (GloopModel) GloopObject.fromGloopDoc(MONITOR_BILL_OUTPUT);

        GloopModel rules = (GloopModel) outputModel.get("monitorBill");

        // The paged variant passes start and size through to the search service together with the
        // month and year.
        rules.setValue( monitorSearch.get().getMonitorBill(username, month, year, start, size) );

        return outputModel;
    }

    @GloopObjectParameter(MONITOR_BILL_OUTPUT)
    public static GloopModel getMonitorBill(String username, Date startDate, Date endDate) throws ToroException{

        GloopModel outputModel =
                (GloopModel) GloopObject.fromGloopDoc(MONITOR_BILL_OUTPUT);

        GloopModel rules = (GloopModel) outputModel.get("monitorBill");

        // The date-range variant of the month bill covers periods that are not aligned to a
        // calendar month.
        rules.setValue( monitorSearch.get().getMonitorBill(username, startDate, endDate) );

        return outputModel;
    }

    @GloopObjectParameter(MONITOR_BILL_OUTPUT)
    public static GloopModel getMonitorBill(String username, Date startDate, Date endDate,
                                   @GloopParameter(allowNull = false) int start,
                                   @GloopParameter(allowNull = false) int size) throws ToroException{

        GloopModel outputModel =
                (GloopModel) GloopObject.fromGloopDoc(MONITOR_BILL_OUTPUT);

        GloopModel rules = (GloopModel) outputModel.get("monitorBill");

        // Combines a date range with paging; because every bill overload uses MONITOR_BILL_OUTPUT,
        // callers always get one output shape.
        rules.setValue( monitorSearch.get().getMonitorBill(username, startDate, endDate, start, size) );

        return outputModel;
    }


    @GloopObjectParameter(MONITOR_STATS_OUTPUT)
    public static GloopModel canExecute(HttpServletRequest request,
                                        HttpServletResponse response,
                                        String packageName, String apiGroup, String serviceGroupName,
                                        String serviceName, String url)
            throws MonitorException, ToroException {

        GloopModel outputModel =
                (GloopModel) GloopObject.fromGloopDoc(MONITOR_STATS_OUTPUT);

        GloopModel rules = (GloopModel) outputModel.get("monitorStats");

        // ServiceMeta needs its group, so the group name is turned into metadata first. The invoke
        // is then built around the live request and response, for the caller of the request.
        ServiceGroupMeta serviceGroupMeta = ServiceGroupMeta.from(serviceGroupName);
        ServiceMeta serviceMeta = new ServiceMeta(serviceGroupMeta, serviceName);

        // The user comes from SecurityContextHolder, which by default holds the context of the
        // current thread, so the invoke carries whoever is authenticated on the thread making this
        // call.
        MonitorInvoke invoke = new MonitorInvoke.Builder(request, response)
                .packageName(packageName).apiGroup(apiGroup)
                .service(serviceMeta).url(url)
                .user(SecurityContextHolder.getContext().getAuthentication())
                .build();

        // The evaluator's result for this invoke becomes the monitorStats value of the output.
        rules.setValue( serviceInvokeEvaluator.get().evaluate(invoke) );

        return outputModel;
    }


    @GloopParameter("The HTTPServletRequest object, to aid in method chaining")
    @GloopComment(value = "<p>Convenience method to set the 'cost' of invoking your service. This cost goes into the monitor search index,\n" +
            "and is used to calculate how much this HTTP request should cost the user. Read more <a\n" +
            "href=\"http://docs.platform.example/user-guide/developing/api-throttling-monetisation\" >here</a>.\n" +
            "If the request is null, nothing happens and the method returns null</p> " +
            "<p><b>Example usage:</b></p>\n" +
            "<pre>\n" +
            "     request.setMonitorCost( 1.0d )\n" +
            "</pre>")
    public static HttpServletRequest setMonitorCost(@GloopParameter("The HTTP request object. If you don't already have it, simply add it as a method parameter") HttpServletRequest request,
                                      @GloopParameter("The double value to set the cost to. If null, the cost will be set to 1.0d") Double cost){

        // A null request short-circuits to null, so nothing is set.
        if (request == null)
            return null;

        // A non-null cost replaces any earlier value outright; e.g. a stored cost of 2.0 followed
        // by setMonitorCost(3.0) leaves 3.0.
        if (cost != null){
            request.setAttribute(ESBHTTPConstants.ESB_MONITOR_COST, cost);
        } else {
            // A null cost clears the attribute instead of storing 1.0. getMonitorCost then reports
            // 1.0, while addMonitorCost falls back to the rule's cost first.
            request.removeAttribute(ESBHTTPConstants.ESB_MONITOR_COST);
        }

        // Returning the request lets calls be chained, such as
        // request.setMonitorCost(2.0).addMonitorCost(1.0).
        return request;
    }


    @GloopParameter("The HTTPServletRequest object, to aid in method chaining")
    @GloopComment(value = "<p>Convenience method to add to the 'cost' of invoking your service. This cost goes into the monitor search\n" +
            "index, and is used to calculate how much this HTTP request should cost the user. Read more <a\n" +
            "href=\"http://docs.platform.example/user-guide/developing/api-throttling-monetisation\" >here</a>.\n" +
            "If the\n" +
            "cost hasn't been set for the request yet, it will add the passed in amount to the default rule cost. If the\n" +
            "default rule has no cost, it will add the passed in amount to 1. If the request is null, nothing happens and the\n" +
            "method returns null</p> " +
            "<p><b>Example usage:</b></p>\n" +
            "<pre>\n" +
            "     request.addMonitorCost( 1.0d )\n" +
            "</pre>")
    public static HttpServletRequest addMonitorCost(@GloopParameter("The HTTP request object. If you don't already have it, simply add it as a method parameter") HttpServletRequest request,
                                      @GloopParameter("The value to add the cost. If null, nothing will be added") Double amountToAdd){

        if (request == null)
            return null;


        // The starting value is chosen in priority order: the cost already on the request, then
        // the cost of the monitor rule stored on the request, then 1.0.
        Double d = (Double) request.getAttribute(ESBHTTPConstants.ESB_MONITOR_COST);

        if (d == null){
            // The rule is consulted only when no explicit cost is set; a rule without a cost
            // leaves d null, so the default below applies.
            MonitorRule rule = (MonitorRule) request.getAttribute(ESBHTTPConstants.ESB_MONITOR_RULE);
            if (rule != null && rule.getCost() != null)
                d = rule.getCost().doubleValue();
        }

        // e.g. with no cost attribute and no rule, d becomes 1.0, and adding 0.5 stores 1.5.
        if (d == null)
            d = 1d;


        // With a null amount nothing is written, so the fallback computed above is discarded and
        // an absent attribute stays absent. e.g. with no cost attribute, a rule cost of 2.5 and an
        // amount of 1.0 store 3.5.
        if (amountToAdd != null) {
            request.setAttribute(ESBHTTPConstants.ESB_MONITOR_COST, d + amountToAdd);
        }

        return request;
    }


    @GloopParameter("The cost")
    @GloopComment(value = "<p>Convenience method to get the 'cost' of invoking your service. If the request has no cost, a new Double with a\n" +
            "value of 1.0 is returned</p> " +
            "<p><b>Example usage:</b></p>\n" +
            "<pre>\n" +
            "   Double cost = request.getMonitorCost()\n" +
            "</pre>")
    public static Double getMonitorCost(@GloopParameter("The HTTP request object. If you don't already have it, simply add it as a method parameter") HttpServletRequest request){

        // Reads only the explicit attribute and, unlike addMonitorCost, ignores the rule's cost:
        // with a rule cost of 2.5 and no attribute, this returns 1.0.
        Double d = (Double) request.getAttribute(ESBHTTPConstants.ESB_MONITOR_COST);

        // This 1.0 matches the base that addMonitorCost uses when there is neither a cost
        // attribute nor a rule cost.
        if (d == null)
            d = 1d;

        return d;
    }
}
