// Stand-in for the maker's workflow module (io.toro.fluxengine), which is not in this repository:
// what a broadcast event did: the contexts whose state services ran, and those that moved.
package io.toro.fluxengine.model.event;

import java.util.ArrayList;
import java.util.List;

public class FluxEventSummary {

    private final List<Long> executed = new ArrayList<>();
    private final List<Long> transitioned = new ArrayList<>();

    public List<Long> getExecuted() {
        return executed;
    }

    public List<Long> getTransitioned() {
        return transitioned;
    }
}
