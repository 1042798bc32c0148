package io.toro.integrate.core.service;

import io.toro.integrate.GroovyMethods;
import io.toro.integrate.core.api.APIException;
import io.toro.integrate.core.esbpackage.model.ESBPackage;
import io.toro.integrate.core.exception.ToroException;

import java.util.HashMap;
import java.util.Map;

/**
 * Specialized form of a {@link Service} from a {@link ESBPackage}
 */
public abstract class InvokeableService extends Service {

    /**
     * The binding object that is used to bind all groovy methods
     */
    public static final String BINDING_OBJECT_BIND_KEY = "binding";

    /**
     * The {@link this} object that is used for passing all groovy calls to {@link GroovyMethods}
     */
    public static final String ESB_GROOVY_METHOD_BIND_KEY = "esb";

    protected InvokeableService(final Builder<?> builder) {
        super(builder);
    }

    /**
     * Invokes the service
     *
     * @param params the parameters that will be provided for the invocation
     * @return the result of the evaluating the invocation
     * @throws ToroException if there is an exception while evaluating the invocation
     */
    public final Object invoke(Map<String, Object> params) throws ToroException, APIException {

        // A null map is replaced so the keys below can always be added. A non-null map from the
        // caller is modified in place.
        if (params == null) {
            params = new HashMap<>();
        }

        // Expose the parameter map itself under the "parameters" key
        if (!params.containsKey("parameters")) {
            // The map now contains itself, so any code that walks or prints it recursively has to
            // allow for the cycle.
            params.put("parameters", params);
        }

        params.put("esbPackage", esbPackage);

        // The package, and its class loader as the thread's context class loader, are set before
        // the call and the caller's are put back in finally, also when invokeInternal throws, so a
        // service that invokes another keeps its own.
        final ESBPackage callerPackage = GroovyMethods.getPackage();
        final Thread thread = Thread.currentThread();
        final ClassLoader callerClassLoader = thread.getContextClassLoader();
        try {
            GroovyMethods.setPackage(esbPackage);
            thread.setContextClassLoader(getClassLoader());
            return invokeInternal(params);
        } finally {
            GroovyMethods.setPackage(callerPackage);
            thread.setContextClassLoader(callerClassLoader);
        }
    }

    /** @return the class loader of the package's code that the service runs */
    protected ClassLoader getClassLoader() {
        return esbPackage.getClassLoader();
    }

    protected abstract Object invokeInternal(Map<String, Object> params) throws ToroException, APIException;

}
