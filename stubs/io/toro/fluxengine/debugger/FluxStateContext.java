// Stand-in for the maker's workflow module (io.toro.fluxengine), which is not in this repository:
// what happened in one state of a flux context: the input its service got, and its output.
package io.toro.fluxengine.debugger;

import java.util.Map;

public class FluxStateContext {

    private final String name;
    private final Map<String, Object> input;
    private Object output;

    public FluxStateContext(String name, Map<String, Object> input) {
        this.name = name;
        this.input = input;
    }

    public String getName() {
        return name;
    }

    public Map<String, Object> getInput() {
        return input;
    }

    public Object getOutput() {
        return output;
    }

    public void setOutput(Object output) {
        this.output = output;
    }
}
