// Stand-in for the maker's workflow module (io.toro.fluxengine), which is not in this repository:
// runs fluxes. A flux is a JSON definition (a package's code/<path>.flux, named by the dotted path):
//   {"start": "received",
//    "states": {"received": {"service": "groovy:orders.Receive", "on": {"approve": "approved"}},
//               "approved": {"service": "groovy:orders.Ship", "next": "shipped"},
//               "shipped":  {"service": "groovy:orders.Done"}}}
// Entering a state runs its service with the context's input (and the event's). A state with
// events ("on") waits for one of them; one with a "next" state moves there at the next tick of
// FluxProcessService; one with neither ends the flux. A context that the tick cannot move fails.
package io.toro.fluxengine.service.manager;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.toro.fluxengine.database.FluxContextRepository;
import io.toro.fluxengine.debugger.FluxStateContext;
import io.toro.fluxengine.model.FluxContext;
import io.toro.fluxengine.model.FluxExecutionRequest;
import io.toro.fluxengine.model.event.FluxEvent;
import io.toro.fluxengine.model.event.FluxEventSummary;
import io.toro.fluxengine.service.FluxHost;
import io.toro.gloop.object.property.GloopModel;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FluxManager {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final Logger LOGGER = LoggerFactory.getLogger(FluxManager.class);

    private final FluxContextRepository repository;
    private final FluxHost host;
    private final AtomicLong ids = new AtomicLong();

    public FluxManager(FluxContextRepository repository, FluxHost host) {
        this.repository = repository;
        this.host = host;
    }

    /** Starts the flux of the caller's package; @return the id of its new context */
    public Long executeFlux(FluxExecutionRequest request) {
        String packageName = host.currentPackage();
        JsonNode flux = definition(packageName, request.getFluxName());
        FluxContext context = new FluxContext(ids.incrementAndGet(), request.getFluxName(), packageName,
                inputOf(request.getInput()), request.getTags());
        enter(context, flux, request.getStartState() != null ? request.getStartState() : flux.path("start").asText(), context.getInput());
        return context.getId();
    }

    /** @return true when the context was there and is deleted */
    public boolean terminateFlux(Long contextId) {
        return repository.deleteFluxContext(contextId);
    }

    /** Sends the event to every waiting context that holds the event's tags. */
    public FluxEventSummary sendEvent(FluxEvent event) {
        FluxEventSummary summary = new FluxEventSummary();
        for (FluxContext context : repository.getFluxContextsByTags(event.getTags())) {
            if (transition(context, event)) {
                summary.getExecuted().add(context.getId());
                summary.getTransitioned().add(context.getId());
            }
        }
        return summary;
    }

    /** Sends the event to one context; @return the context, in its new state */
    public FluxContext sendEvent(long contextId, FluxEvent event) {
        FluxContext context = repository.getContext(contextId);
        if (context == null) {
            throw new IllegalArgumentException("No flux context with the id " + contextId);
        }
        if (!transition(context, event)) {
            throw new IllegalStateException("Flux context " + contextId + " in state [" + context.getState()
                    + "] does not wait for the event [" + event.getName() + "]");
        }
        return context;
    }

    /** Moves each context that is ready to its next state; one that cannot move has failed. */
    public void tick() {
        for (FluxContext context : repository.getAllFluxContexts()) {
            synchronized (context) {
                if (context.getStatus() == FluxContext.Status.READY) {
                    try {
                        JsonNode flux = definition(context.getPackageName(), context.getFluxName());
                        enter(context, flux, flux.path("states").path(context.getState()).path("next").asText(), context.getInput());
                    } catch (RuntimeException e) {
                        context.setStatus(FluxContext.Status.FAILED);
                        repository.updateFluxContext(context);
                        LOGGER.error("Flux context {} of [{}] failed: {}", context.getId(), context.getFluxName(), e.getMessage());
                    }
                }
            }
        }
    }

    private boolean transition(FluxContext context, FluxEvent event) {
        synchronized (context) {
            if (context.getStatus() != FluxContext.Status.WAITING) {
                return false;
            }
            JsonNode flux = definition(context.getPackageName(), context.getFluxName());
            JsonNode target = flux.path("states").path(context.getState()).path("on").path(event.getName());
            if (target.isMissingNode()) {
                return false;
            }
            Map<String, Object> input = new LinkedHashMap<>(context.getInput());
            input.putAll(inputOf(event.getInput()));
            enter(context, flux, target.asText(), input);
            return true;
        }
    }

    private void enter(FluxContext context, JsonNode flux, String stateName, Map<String, Object> input) {
        JsonNode state = flux.path("states").path(stateName);
        if (state.isMissingNode()) {
            throw new IllegalArgumentException("Flux [" + context.getFluxName() + "] has no state [" + stateName + "]");
        }
        context.setState(stateName);
        FluxStateContext stateContext = new FluxStateContext(stateName, input);
        context.getStateContexts().put(stateName, stateContext);
        if (state.has("service")) {
            try {
                stateContext.setOutput(host.invoke(context.getPackageName(), state.get("service").asText(), new LinkedHashMap<>(input)));
            } catch (Exception e) {
                throw new IllegalStateException("The service of state [" + stateName + "] of flux [" + context.getFluxName()
                        + "] failed: " + e.getMessage(), e);
            }
        }
        context.setStatus(state.has("on") ? FluxContext.Status.WAITING
                : state.has("next") ? FluxContext.Status.READY : FluxContext.Status.ENDED);
        repository.updateFluxContext(context);
    }

    private JsonNode definition(String packageName, String fluxName) {
        String text = host.readDefinition(packageName, fluxName);
        if (text == null) {
            throw new IllegalArgumentException("No flux [" + fluxName + "] in package [" + packageName + "]");
        }
        try {
            return MAPPER.readTree(text);
        } catch (IOException e) {
            throw new UncheckedIOException("Flux [" + fluxName + "] is not valid JSON", e);
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> inputOf(Object input) {
        if (input instanceof GloopModel) {
            input = ((GloopModel) input).toJava(false);
        }
        if (input instanceof Map) {
            return new LinkedHashMap<>((Map<String, Object>) input);
        }
        return input == null ? Collections.emptyMap() : new LinkedHashMap<>(Collections.singletonMap("input", input));
    }
}
