/*
 * Resolves a qualified service name to a service group through the factory registered for its
 * type. Groups are cached by package name and group meta. A service is invoked only after the
 * group's permissions are checked against the current user. The cache is held in nested concurrent
 * maps and is dropped for a package when that package is compiled or disabled, so the next lookup
 * rebuilds its groups from the changed code.
 */
package io.toro.integrate.core.invoker;

import io.toro.integrate.core.esbpackage.event.PackageEventListener;
import io.toro.integrate.core.esbpackage.model.ESBPackage;
import io.toro.integrate.core.exception.ToroException;
import io.toro.integrate.core.exception.UserUnauthorizedException;
import io.toro.integrate.core.invocation.ServiceGroup.Type;
import io.toro.integrate.core.ipackage.Package;
import io.toro.integrate.core.service.InvokeableService;
import io.toro.integrate.core.service.Service;
import io.toro.integrate.core.service.ServiceGroup;
import io.toro.integrate.core.service.ServiceGroupFactory;
import io.toro.integrate.core.service.ServiceGroupMeta;
import io.toro.integrate.core.util.ServiceGroupUtils;
import io.toro.integrate.core.util.ServiceNameUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Finds and runs the services of packages by their qualified names, {@code type:group/service},
 * where a name without a type is a class's. Service groups are kept per package until the package
 * is compiled or disabled.
 */
public class ServiceInvoker implements PackageEventListener {

    private final Map<Type, ServiceGroupFactory> factories;
    /**
     * Maps package name to group meta to built group; entries stay until postHandle removes the
     * whole package.
     */
    private final Map<String, Map<ServiceGroupMeta, ServiceGroup>> groups = new ConcurrentHashMap<>();

    public ServiceInvoker(Map<Type, ServiceGroupFactory> factories) {
        this.factories = factories;
    }

    public ServiceGroup getServiceGroup(ESBPackage esbPackage, String serviceName) throws ToroException {
        // names holds the type, group and service, used below as [0], [1] and [2].
        String[] names = ServiceNameUtils.splitServiceName(serviceName);
        Type type = Type.of(names[0]).orElseThrow(() -> new ToroException("Unknown service type [" + names[0] + "]"));
        ServiceGroupFactory factory = factories.get(type);
        if (factory == null) {
            throw new ToroException("Services of type [" + type.getType() + "] are not supported");
        }
        try {
            // computeIfAbsent builds each group at most once per package and meta. If the factory
            // fails, no entry is recorded, so a later call tries again.
            return groups.computeIfAbsent(esbPackage.getName(), name -> new ConcurrentHashMap<>())
                    .computeIfAbsent(new ServiceGroupMeta(type, names[1]), meta -> factory.getServiceGroup(esbPackage, meta));
        } catch (RuntimeException e) {
            throw new ToroException("Service group of [" + serviceName + "] not found in package [" + esbPackage.getName()
                    + "]: " + e.getMessage(), e);
        }
    }

    public Service getService(ESBPackage esbPackage, String serviceName) throws ToroException {
        Service service = getServiceGroup(esbPackage, serviceName).getService(ServiceNameUtils.splitServiceName(serviceName)[2]);
        if (service == null) {
            throw new ToroException("Service [" + serviceName + "] not found in package [" + esbPackage.getName() + "]");
        }
        return service;
    }

    /**
     * Runs the service with the given parameters, when the service group's permissions allow the
     * current user.
     */
    public Object invokeService(ESBPackage esbPackage, String serviceName, Map<String, Object> parameters)
            throws ToroException {
        Service service = getService(esbPackage, serviceName);
        // The group is fetched again and comes from the cache that getService filled.
        if (!ServiceGroupUtils.allows(getServiceGroup(esbPackage, serviceName).getPermissions())) {
            throw new UserUnauthorizedException("Not allowed to invoke [" + serviceName + "]");
        }
        return ((InvokeableService) service).invoke(parameters);
    }

    @Override
    public void postHandle(ESBPackage esbPackage, Package.Event packageEvent) {
        // Other events, such as STARTED or STOPPED, keep the cached groups.
        if (packageEvent == Package.Event.COMPILED || packageEvent == Package.Event.DISABLED) {
            groups.remove(esbPackage.getName());
        }
    }
}
