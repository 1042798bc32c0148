// Stand-in for the maker's data-model module (io.toro.gloop), which is not in this repository:
// runs a Groovy snippet against the variables of an execution.
package io.toro.gloop.service.step;

import groovy.lang.Binding;
import groovy.lang.GroovyShell;

import io.toro.gloop.context.GloopContextMapWrapper;
import io.toro.gloop.engine.GloopExecutionContext;
import io.toro.gloop.object.property.GloopModel;

public final class StepUtils {

    private StepUtils() {
    }

    /** @return the snippet's result; it reads and sets the variables as script variables. */
    public static Object eval(GloopExecutionContext context, GloopModel variables, Object step, String groovyCode,
            String scriptName) {
        Binding binding = variables == null ? new Binding() : new Binding(new GloopContextMapWrapper(context, variables));
        return new GroovyShell(binding).evaluate(groovyCode, scriptName);
    }
}
