// Stand-in for the maker's workflow module (io.toro.fluxengine), which is not in this repository:
// what starts a flux: its name, its input, the state to start at and the context's tags.
package io.toro.fluxengine.model;

import java.util.HashSet;
import java.util.Set;

public class FluxExecutionRequest {

    private final String fluxName;
    private Object input;
    private String startState;
    private Set<String> tags = new HashSet<>();

    public FluxExecutionRequest(String fluxName) {
        this.fluxName = fluxName;
    }

    public String getFluxName() {
        return fluxName;
    }

    public Object getInput() {
        return input;
    }

    public void setInput(Object input) {
        this.input = input;
    }

    public String getStartState() {
        return startState;
    }

    public void setStartState(String startState) {
        this.startState = startState;
    }

    public Set<String> getTags() {
        return tags;
    }

    public void setTags(Set<String> tags) {
        this.tags = tags;
    }
}
