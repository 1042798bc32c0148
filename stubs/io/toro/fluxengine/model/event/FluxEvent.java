// Stand-in for the maker's workflow module (io.toro.fluxengine), which is not in this repository:
// an event sent to waiting fluxes, with its input; a broadcast reaches the contexts that hold all
// of its tags.
package io.toro.fluxengine.model.event;

import java.util.HashSet;
import java.util.Set;

public class FluxEvent {

    private final String name;
    private Object input;
    private final Set<String> tags = new HashSet<>();

    public FluxEvent(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Object getInput() {
        return input;
    }

    public void setInput(Object input) {
        this.input = input;
    }

    public Set<String> getTags() {
        return tags;
    }
}
