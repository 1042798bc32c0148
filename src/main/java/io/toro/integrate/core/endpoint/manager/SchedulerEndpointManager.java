/*
 * Runs each started scheduler endpoint's service on a fixed-rate timer from a shared two-thread
 * pool, passing an empty parameter map each time. The future of each schedule is kept by endpoint
 * key, so stop and restart can cancel it.
 */
package io.toro.integrate.core.endpoint.manager;

import io.toro.integrate.core.esbpackage.model.ESBPackage;
import io.toro.integrate.core.esbpackage.model.Endpoint;
import io.toro.integrate.core.exception.ToroException;
import io.toro.integrate.core.web.action.model.EndpointModel;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.validation.Errors;

/**
 * Runs the service of each started {@code scheduler} endpoint on its schedule,
 * {@code repeating:<seconds>}.
 */
@SuppressWarnings("deprecation")
public class SchedulerEndpointManager extends AbstractEndpointManager {

    public static final String TYPE = "scheduler";

    /**
     * The whole trimmed value must match. "repeating:30" and "repeating: 30" give 30; "every 30"
     * and "repeating:30s" give 0.
     */
    private static final Pattern REPEATING = Pattern.compile("repeating:\\s*(\\d+)");

    /**
     * Daemon threads do not keep the JVM alive. With two threads, at most two endpoint runs happen
     * at once across all endpoints.
     */
    private final ScheduledExecutorService executor = Executors.newScheduledThreadPool(2, runnable -> {
        Thread thread = new Thread(runnable, "scheduler-endpoint");
        thread.setDaemon(true);
        return thread;
    });
    private final Map<String, ScheduledFuture<?>> scheduled = new ConcurrentHashMap<>();

    private static long seconds(String schedule) {
        Matcher matcher = REPEATING.matcher(schedule == null ? "" : schedule.trim());
        return matcher.matches() ? Long.parseLong(matcher.group(1)) : 0;
    }

    @Override
    public void validateEndpoint(ESBPackage esbPackage, EndpointModel endpoint, Errors errors) {
        if (seconds(endpoint.getProperty("schedule")) <= 0) {
            errors.reject("endpoint.schedule", "The schedule must be repeating:<seconds>");
        }
    }

    @Override
    public void startEndpoint(ESBPackage esbPackage, Endpoint endpoint) throws ToroException {
        // The schedule is checked before stopEndpoint, so a start with a bad schedule throws and
        // leaves any running schedule of this endpoint untouched.
        long seconds = seconds(endpoint.getProperty("schedule"));
        if (seconds <= 0) {
            throw new ToroException("Endpoint [" + endpoint.getName() + "] has no schedule repeating:<seconds>");
        }
        endpoint.getESBService();
        stopEndpoint(esbPackage, endpoint);
        // The initial delay equals the period, so "repeating:30" first runs 30 s after start and
        // then every 30 s. A run that overruns delays the next one rather than overlapping it, and
        // an exception that escapes a run ends that schedule.
        scheduled.put(endpoint.getEndpointKey(), executor.scheduleAtFixedRate(() -> invokeService(endpoint, new HashMap<>()), seconds, seconds, TimeUnit.SECONDS));
        endpoint.setStatus(io.toro.integrate.core.endpoint.Endpoint.Status.STARTED);
    }

    @Override
    public void stopEndpoint(ESBPackage esbPackage, Endpoint endpoint) throws ToroException {
        ScheduledFuture<?> future = scheduled.remove(endpoint.getEndpointKey());
        if (future != null) {
            // Passing false lets a run already in progress finish; only later runs are cancelled.
            future.cancel(false);
        }
        endpoint.setStatus(io.toro.integrate.core.endpoint.Endpoint.Status.STOPPED);
    }

    public void destroy() {
        // shutdownNow interrupts running tasks and drops every schedule; the scheduled map is left
        // as it is.
        executor.shutdownNow();
    }
}
