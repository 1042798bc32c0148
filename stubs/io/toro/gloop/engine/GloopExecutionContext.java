// Stand-in for the maker's data-model module (io.toro.gloop), which is not in this repository:
// the state of one execution: its variables, and what to close when it ends.
package io.toro.gloop.engine;

import io.toro.gloop.object.property.GloopModel;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

public class GloopExecutionContext implements AutoCloseable {

    private final Deque<AutoCloseable> closeables = new ArrayDeque<>();
    private final GloopModel variables = new GloopModel("context", true);
    private final Map<String, Object> reuseableVariables = new HashMap<>();

    public void addCloseable(AutoCloseable closeable) {
        closeables.push(closeable);
    }

    public GloopModel getCurrentVariableContext() {
        return variables;
    }

    public Map<String, Object> getReuseableVariables() {
        return reuseableVariables;
    }

    /** Closes what was added, the last first; every one is closed even when another fails. */
    @Override
    public void close() {
        IllegalStateException failure = null;
        while (!closeables.isEmpty()) {
            try {
                closeables.pop().close();
            } catch (Exception e) {
                if (failure == null) {
                    failure = new IllegalStateException("Unable to close a resource of the execution", e);
                } else {
                    failure.addSuppressed(e);
                }
            }
        }
        if (failure != null) {
            throw failure;
        }
    }
}
