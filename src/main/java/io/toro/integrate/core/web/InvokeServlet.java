/*
 * Handles HTTP calls to package services. service clears the Spring security context around each
 * request. invoke finds the package from the request's Service.Meta, refuses stopped packages and
 * checks that the service exists. It then builds the parameter map and runs the service through
 * ServiceInvoker. Every run, failed or not, is then published with its timing to the monitor
 * queue. The static reply helper writes a JSON body with a status and is also used by
 * PackageDeploymentServlet.
 */
package io.toro.integrate.core.web;

import io.toro.integrate.MonitorMethods;
import io.toro.integrate.core.api.APIException;
import io.toro.integrate.core.api.APIResponse;
import io.toro.integrate.core.esbpackage.manager.PackageManager;
import io.toro.integrate.core.esbpackage.model.ESBPackage;
import io.toro.integrate.core.exception.ToroException;
import io.toro.integrate.core.exception.UserUnauthorizedException;
import io.toro.integrate.core.http.ESBHTTPConstants;
import io.toro.integrate.core.invoker.ServiceInvoker;
import io.toro.integrate.core.jackson.ESBJacksonProvider;
import io.toro.integrate.core.jms.JmsPublisher;
import io.toro.integrate.core.permissions.model.MonitorRule;
import io.toro.integrate.core.permissions.model.search.ServiceInvoke;
import io.toro.integrate.core.service.Service;
import io.toro.integrate.core.util.ESBLogger;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.servlet.HandlerMapping;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * Serves {@code /invoke/<package>/<group>/<service>}: runs the service with the request's
 * parameters, the {@code request} and the {@code response}, and writes its result: text as is,
 * anything else as JSON. A failure is written as an {@link APIResponse} with an error status.
 */
public class InvokeServlet extends HttpServlet {

    private static final ESBLogger logger = new ESBLogger(InvokeServlet.class);

    /** Where each invoke is recorded, for the monitor. */
    public static final String MONITOR_QUEUE = "queue://io.toro.integrate.Monitor";

    private PackageManager packageManager;
    private ServiceInvoker serviceInvoker;
    private JmsPublisher.Factory jmsPublisherFactory;

    @Override
    public void init() {
        // The required lookup throws when no root Spring context is registered, so a misconfigured
        // server fails when the servlet starts rather than on its first request.
        WebApplicationContext context = WebApplicationContextUtils.getRequiredWebApplicationContext(getServletContext());
        packageManager = context.getBean(PackageManager.class);
        serviceInvoker = context.getBean(ServiceInvoker.class);
        jmsPublisherFactory = context.getBean(JmsPublisher.Factory.class);
    }

    /** Each request runs with no identity of another request that ran on the same thread. */
    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
        SecurityContextHolder.clearContext();
        try {
            invoke(request, response);
        } finally {
            // Cleared again afterwards so that an identity set by the service does not stay on the
            // container's reused thread.
            SecurityContextHolder.clearContext();
        }
    }

    private void invoke(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // An empty Meta and an unknown package both end in the same 404 reply.
        Optional<Service.Meta> meta = Service.Meta.of(request);
        ESBPackage esbPackage = meta.map(found -> packageManager.getPackage(found.getPackageName())).orElse(null);
        if (esbPackage == null) {
            reply(response, HttpServletResponse.SC_NOT_FOUND, new APIResponse("ERROR", "No package or service at " + request.getRequestURI()));
            return;
        }
        // A package that started with errors is still served; only one that is neither started nor
        // started with errors is refused.
        if (!esbPackage.isStarted() && !esbPackage.isStartedWithError()) {
            reply(response, HttpServletResponse.SC_NOT_FOUND, new APIResponse("ERROR", "Package [" + esbPackage.getName() + "] is not started"));
            return;
        }
        // The name is group/service, or just the group when the path names no service; group
        // orders and service list give orders/list.
        String serviceName = meta.get().getServiceGroup()
                + (meta.get().getServiceName() == null ? "" : "/" + meta.get().getServiceName());
        Map<String, Object> parameters = new LinkedHashMap<>();
        // A parameter sent once becomes a single string and one sent several times stays a String
        // array: ?id=1&tag=a&tag=b gives id="1" and tag=[a, b].
        request.getParameterMap().forEach((name, values) -> parameters.put(name, values.length == 1 ? values[0] : values));
        // Put after the query parameters, so a query parameter named request or response is
        // replaced.
        parameters.put("request", request);
        parameters.put("response", response);
        // what a proxying service takes its matching path from
        request.setAttribute(HandlerMapping.PATH_WITHIN_HANDLER_MAPPING_ATTRIBUTE, request.getPathInfo());
        request.setAttribute(HandlerMapping.BEST_MATCHING_PATTERN_ATTRIBUTE, "/**");
        try {
            // Checked before timing starts, so an unknown service gets a 404 and is never sent to
            // the monitor queue.
            serviceInvoker.getService(esbPackage, serviceName);
        } catch (ToroException e) {
            reply(response, HttpServletResponse.SC_NOT_FOUND, new APIResponse("ERROR", e.getMessage()));
            return;
        }
        long started = System.currentTimeMillis();
        boolean success = false;
        try {
            Object result = serviceInvoker.invokeService(esbPackage, serviceName, parameters);
            // Text is written as UTF-8 plain text with the default status. Any other non-null
            // result becomes JSON with 200, unless the service has already committed the response
            // itself. A null result writes nothing.
            if (result instanceof CharSequence) {
                response.setContentType("text/plain;charset=UTF-8");
                response.getWriter().write(result.toString());
            } else if (result != null && !response.isCommitted()) {
                reply(response, HttpServletResponse.SC_OK, result);
            }
            // Set only after the output is written, so an IOException while writing still records
            // a failed invoke.
            success = true;
        } catch (APIException e) {
            // The exception's own status and payload are passed on in the error body.
            APIResponse error = new APIResponse("ERROR", e.getMessage());
            error.setPayload(e.getPayload());
            reply(response, e.getHttpErrorCode(), error);
        } catch (UserUnauthorizedException e) {
            reply(response, HttpServletResponse.SC_FORBIDDEN, new APIResponse("ERROR", e.getMessage()));
        } catch (ToroException | RuntimeException e) {
            logger.error("Service [{}] of package [{}] failed", serviceName, esbPackage.getName(), e);
            reply(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, new APIResponse("ERROR", e.getMessage()));
        } finally {
            // Runs on every outcome once the service was found, including an IOException that then
            // propagates.
            record(esbPackage, serviceName, request, success, System.currentTimeMillis() - started);
        }
    }

    /** Sends the record of an invoke to the monitor's queue, with the rule and cost that the service left on the request. */
    private void record(ESBPackage esbPackage, String serviceName, HttpServletRequest request, boolean success, long responseTime) {
        MonitorRule rule = (MonitorRule) request.getAttribute(ESBHTTPConstants.ESB_MONITOR_RULE);
        // A new publisher is created for each record. A missing rule is sent as rule id 0. The
        // authentication is read here, before the finally in service clears the context.
        jmsPublisherFactory.create().sendObject(MONITOR_QUEUE, new ServiceInvoke(rule == null ? 0 : rule.getRuleId(), null,
                esbPackage.getName(), null, ServiceInvoke.DEFAULT_ENDPOINT_TYPE, null, serviceName, request.getRequestURI(),
                SecurityContextHolder.getContext().getAuthentication(), success, responseTime, MonitorMethods.getMonitorCost(request)));
    }

    static void reply(HttpServletResponse response, int status, Object body) throws IOException {
        // Status and content type are set before the body is written, because they can no longer
        // change once writing commits the response.
        response.setStatus(status);
        response.setContentType("application/json;charset=UTF-8");
        ESBJacksonProvider.getMapper().writeValue(response.getWriter(), body);
    }
}
