// Stand-in for the maker's workflow module (io.toro.fluxengine), which is not in this repository:
// one running flux: its state, whether it waits for an event, is ready to move on or has ended,
// has failed, its tags, its input and what each of its states did.
package io.toro.fluxengine.model;

import io.toro.fluxengine.debugger.FluxStateContext;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class FluxContext {

    public enum Status { WAITING, READY, ENDED, FAILED }

    private final Long id;
    private final String fluxName;
    private final String packageName;
    private final Map<String, Object> input;
    private final Set<String> tags;
    private final Map<String, FluxStateContext> stateContexts = new LinkedHashMap<>();
    private String state;
    private Status status;

    public FluxContext(Long id, String fluxName, String packageName, Map<String, Object> input, Set<String> tags) {
        this.id = id;
        this.fluxName = fluxName;
        this.packageName = packageName;
        this.input = input;
        this.tags = new HashSet<>(tags);
    }

    public Long getId() {
        return id;
    }

    public String getFluxName() {
        return fluxName;
    }

    public String getPackageName() {
        return packageName;
    }

    public Map<String, Object> getInput() {
        return input;
    }

    public Set<String> getTags() {
        return tags;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public Map<String, FluxStateContext> getStateContexts() {
        return stateContexts;
    }

    public FluxStateContext getStateContext(String stateName) {
        return stateContexts.get(stateName);
    }
}
