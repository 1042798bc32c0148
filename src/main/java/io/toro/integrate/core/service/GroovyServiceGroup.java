/*
 * Exposes a Groovy file of the package's code as a service group. The file is compiled once in the
 * constructor. Each call then gets a fresh target from newInstance: a script gets a new Binding
 * built from that call's parameters, and any other class gets a new no-arg instance. So per-call
 * state never carries over between calls.
 */
package io.toro.integrate.core.service;

import groovy.lang.Binding;
import groovy.lang.GroovyClassLoader;
import groovy.lang.Script;

import io.toro.integrate.GroovyMethods;
import io.toro.integrate.context.BeanSupplier;
import io.toro.integrate.core.esbpackage.model.ESBPackage;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.codehaus.groovy.runtime.InvokerHelper;

/**
 * A Groovy file of the package's code ({@code groovy:<dotted path>}). A script's body is the service
 * {@code main}; its methods and a class's public methods are services too. A script runs with the
 * call's parameters as its variables, plus {@code esb} (the one-liners) and {@code binding}.
 */
public class GroovyServiceGroup extends ScriptServiceGroup {

    /**
     * One GroovyMethods instance is shared by every Groovy group. It is resolved on the first
     * script call, not at class load.
     */
    private static final Supplier<GroovyMethods> ESB = BeanSupplier.memoized(GroovyMethods.class);

    private final Class<?> type;

    public GroovyServiceGroup(ESBPackage esbPackage, ServiceGroupMeta meta) {
        super(meta.getServiceGroupType(), "groovy", meta.getName(), esbPackage);
        // The loader's parent is the package's class loader, so the Groovy file can use the
        // package's Java classes.
        try (GroovyClassLoader loader = new GroovyClassLoader(esbPackage.getClassLoader())) {
            // sourcePath is set by the superclass constructor, which must run before this line.
            this.type = loader.parseClass(sourcePath.toFile());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private Object newInstance(Map<String, Object> params) {
        // A plain Groovy class gets a new instance on every call, unlike ClassServiceGroup's
        // single instance.
        if (!Script.class.isAssignableFrom(type)) {
            return InvokerHelper.invokeNoArgumentsConstructorOf(type);
        }
        // The parameters are copied, so variables a script sets or changes never write back into
        // the caller's map.
        Binding binding = new Binding(new HashMap<>(params));
        binding.setVariable(InvokeableService.ESB_GROOVY_METHOD_BIND_KEY, ESB.get());
        // The binding is bound to itself, so script code can reach its own variables through the
        // name held by BINDING_OBJECT_BIND_KEY.
        binding.setVariable(InvokeableService.BINDING_OBJECT_BIND_KEY, binding);
        return InvokerHelper.createScript(type, binding);
    }

    @Override
    public Object getServiceObject() {
        return type;
    }

    @Override
    protected List<Service> populateServices() {
        // newInstance is the target, so it runs only for instance methods, once per call.
        return MethodService.of(getEsbPackage(), serviceGroupMeta, sourcePath, type, this::newInstance);
    }

    @Override
    public Service getService(String name) {
        return MethodService.find(getServices(), name);
    }
}
