/*
 * Wraps each public method of a type as a service. of builds one MethodService per method and
 * skips language plumbing; find resolves a name by full signature first, then by plain method
 * name. On each call, bind maps the parameter map onto the method's arguments, target supplies the
 * receiver for instance methods, and what the method throws is unwrapped into ToroException.
 */
package io.toro.integrate.core.service;

import com.google.common.base.Defaults;
import com.toro.doc.Documentation;

import groovy.lang.GroovyClassLoader;
import groovy.lang.GroovyObject;
import groovy.lang.Script;

import io.swagger.annotations.ApiParam;
import io.toro.gloop.annotation.GloopParameter;
import io.toro.integrate.core.esbpackage.model.ESBPackage;
import io.toro.integrate.core.exception.ToroException;
import io.toro.integrate.core.invoker.MethodParameter;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Parameter;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ClassUtils;
import org.codehaus.groovy.runtime.typehandling.DefaultTypeTransformation;

/**
 * A service that runs a public method of a class, a bean or a Groovy script. It is named as
 * {@link Method#toString()}, and found by the plain method name too. Arguments bind by the
 * parameter's name where it has one, else by type in the order of the given parameters.
 */
public final class MethodService extends ScriptService {

    /**
     * These are the names of GroovyObject's methods, such as getProperty and invokeMethod, which
     * every Groovy class has and which are not services.
     */
    private static final Set<String> GROOVY_OBJECT_METHODS = Arrays.stream(GroovyObject.class.getMethods())
            .map(Method::getName).collect(Collectors.toSet());

    private final Method method;
    /**
     * The target turns a call's parameters into the receiver; it is not used for static methods.
     */
    private final Function<Map<String, Object>, Object> target;

    private MethodService(Builder builder) {
        super(builder);
        this.method = builder.method;
        this.target = builder.target;
    }

    /**
     * @param target gives the object that an instance method runs on, from the call's parameters
     * @return a service for each public method of the type; a script's body is the service {@code main}
     */
    static List<Service> of(ESBPackage esbPackage, ServiceGroupMeta group, Path sourceFile, Class<?> type,
            Function<Map<String, Object>, Object> target) {
        List<Service> services = new ArrayList<>();
        boolean script = Script.class.isAssignableFrom(type);
        for (Method method : type.getMethods()) {
            Class<?> declaring = method.getDeclaringClass();
            // This skips methods declared by Object or Script, compiler-generated methods, names
            // containing "$", GroovyObject's methods on Groovy types, and a script's main and run,
            // which are replaced by the single main service below.
            if (declaring == Object.class || declaring == Script.class || method.isSynthetic() || method.getName().contains("$")
                    || (GroovyObject.class.isAssignableFrom(type) && GROOVY_OBJECT_METHODS.contains(method.getName()))
                    || (script && (method.getName().equals("main") || method.getName().equals("run")))) {
                continue;
            }
            // The service name is the full signature from Method.toString, so overloads get
            // distinct names.
            services.add(new Builder(sourceFile, esbPackage, group.toService(method.toString()), method, target).build());
        }
        if (script) {
            try {
                // A script's body is its run() method, exposed under the name main; its target
                // builds the script with that call's binding.
                services.add(new Builder(sourceFile, esbPackage, group.toService("main"), type.getMethod("run"), target).build());
            } catch (NoSuchMethodException e) {
                throw new IllegalStateException(e);
            }
        }
        return services;
    }

    /** @return the service of the given name, else the first of the given plain method name. */
    static Service find(List<Service> services, String name) {
        // An exact name match wins. The plain-name fallback takes the first overload in getMethods
        // order, which the JDK does not fix. The cast holds because every service of these groups
        // comes from of.
        return services.stream().filter(service -> service.getServiceName().equals(name)).findFirst()
                .orElse(services.stream().filter(service -> ((MethodService) service).method.getName().equals(name))
                        .findFirst().orElse(null));
    }

    /** A Groovy class is loaded below the package's class loader, by one that knows the package's other Groovy classes. */
    @Override
    protected ClassLoader getClassLoader() {
        // A Groovy class's own loader knows the package's other Groovy classes; any other class
        // falls back to the superclass's loader.
        ClassLoader loader = method.getDeclaringClass().getClassLoader();
        return loader instanceof GroovyClassLoader ? loader : super.getClassLoader();
    }

    @Override
    protected Object invokeInternal(Map<String, Object> params) throws ToroException {
        try {
            // A static method gets a null receiver, and target is never applied, so no instance or
            // script is built for it.
            return method.invoke(Modifier.isStatic(method.getModifiers()) ? null : target.apply(params), bind(params));
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            // A ToroException from the method passes through unchanged; any other cause is wrapped
            // with the service name.
            if (cause instanceof ToroException) {
                throw (ToroException) cause;
            }
            throw new ToroException("Service [" + getServiceName() + "] failed: " + cause, cause);
        } catch (IllegalAccessException | IllegalArgumentException e) {
            throw new ToroException("Unable to invoke service [" + getServiceName() + "]: " + e.getMessage(), e);
        }
    }

    private Object[] bind(Map<String, Object> params) {
        // Example: f(String s, int n) with no parameter names and params {x:"hi", y:5}; s takes
        // "hi" as the first unused String and n takes 5 as an Integer. Without y, n becomes 0.
        Parameter[] parameters = method.getParameters();
        Object[] args = new Object[parameters.length];
        // These are the values not yet bound; a value bound to one parameter is not offered again
        // by type.
        List<Object> unused = new ArrayList<>(params.values());
        for (int i = 0; i < parameters.length; i++) {
            String name = parameterName(parameters[i]);
            Class<?> type = parameters[i].getType();
            if (name != null && params.containsKey(name)) {
                // Only values bound by name are cast to the parameter type; type-matched values
                // are passed unchanged.
                args[i] = DefaultTypeTransformation.castToType(params.get(name), type);
                // Removal is by identity, so only that exact object leaves the pool, and an equal
                // but distinct value stays available.
                unused.removeIf(value -> value == params.get(name));
                continue;
            }
            for (Object value : unused) {
                // Wrapping primitives lets an Integer value match an int parameter.
                if (ClassUtils.primitiveToWrapper(type).isInstance(value)) {
                    args[i] = value;
                    // remove uses equals and takes the first equal value; the break right after
                    // keeps the loop from going on over a changed list.
                    unused.remove(value);
                    break;
                }
            }
            // Primitive parameters with no match get 0 or false, because invoke rejects null for a
            // primitive.
            if (args[i] == null && type.isPrimitive()) {
                args[i] = Defaults.defaultValue(type);
            }
        }
        return args;
    }

    private static String parameterName(Parameter parameter) {
        // Precedence is a non-empty ApiParam name, then a GloopParameter name, then the reflected
        // name if compiled with -parameters, else null, which leaves binding by type only.
        ApiParam apiParam = parameter.getAnnotation(ApiParam.class);
        if (apiParam != null && !apiParam.name().isEmpty()) {
            return apiParam.name();
        }
        GloopParameter gloopParameter = parameter.getAnnotation(GloopParameter.class);
        if (gloopParameter != null && !gloopParameter.name().isEmpty()) {
            return gloopParameter.name();
        }
        return parameter.isNamePresent() ? parameter.getName() : null;
    }

    @Override
    public Set<MethodParameter> populateMethodParameters() {
        Set<MethodParameter> parameters = new LinkedHashSet<>();
        for (Parameter parameter : method.getParameters()) {
            MethodParameter methodParameter = new MethodParameter();
            String name = parameterName(parameter);
            // Without a usable name the reflected name, such as arg0, is shown instead.
            methodParameter.setParameterName(name == null ? parameter.getName() : name);
            methodParameter.setParameterClass(parameter.getType());
            parameters.add(methodParameter);
        }
        return parameters;
    }

    @Override
    public Documentation getDocumentation() {
        return null;
    }

    @Override
    public boolean supports(Map<String, Class> params) {
        // This is true when each parameter type has at least one given type assignable to it with
        // autoboxing. One given type may satisfy several parameters, and a method with no
        // parameters always passes.
        return Arrays.stream(method.getParameterTypes()).allMatch(type -> params.values().stream()
                .anyMatch(given -> ClassUtils.isAssignable(given, type, true)));
    }

    /**
     * Carries the method and its target into the private constructor on top of
     * ScriptService.Builder's fields.
     */
    private static final class Builder extends ScriptService.Builder<Builder> {

        private final Method method;
        private final Function<Map<String, Object>, Object> target;

        private Builder(Path sourceFile, ESBPackage esbPackage, ServiceMeta serviceMeta, Method method,
                Function<Map<String, Object>, Object> target) {
            super(sourceFile, esbPackage, serviceMeta);
            this.method = method;
            this.target = target;
        }

        @Override
        public Service build() {
            return new MethodService(this);
        }
    }
}
