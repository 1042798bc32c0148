/*
 * Identifies a service by a group plus a name, written as "group/name". The from method parses
 * that form: it needs a colon somewhere, a slash, and no trailing slash, then splits at the first
 * slash. It hands the left part to ServiceGroupMeta.from and keeps the rest, which may contain
 * more slashes, as the name. Equality and hashing use both parts, and toString rebuilds the
 * qualified form.
 */
package io.toro.integrate.core.service;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.util.Objects;

public final class ServiceMeta implements ServiceDescriptor {
    static final String SEPARATOR = "/";

    private final ServiceGroupMeta serviceGroup;
    private final String serviceName;

    public ServiceMeta(ServiceGroupMeta serviceGroup, String serviceName) {
        Preconditions.checkNotNull(serviceGroup, "Service group must not be null");
        // A null or empty name is rejected here, so every instance has a non-empty name.
        Preconditions.checkArgument(!Strings.isNullOrEmpty(serviceName), "serviceName must not be empty");
        this.serviceGroup = serviceGroup;
        this.serviceName = serviceName;
    }

    public ServiceGroupMeta getServiceGroup() {
        return serviceGroup;
    }

    public String getServiceName() {
        return serviceName;
    }

    public static ServiceMeta from(String qualifiedName) {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(qualifiedName), "Service name must not be empty");
        // The colon test covers the whole string, so "a/b:c" passes this check even though its
        // only colon is after the slash.
        if (!(qualifiedName.contains(":")
                && qualifiedName.contains(SEPARATOR)
                && !qualifiedName.endsWith(SEPARATOR))) {
            throw new IllegalArgumentException("Invalid Service name format: " + qualifiedName);
        }
        // The limit of 2 splits only at the first slash, so "g:x/a/b" gives group "g:x" and name
        // "a/b".
        String[] serviceArr = qualifiedName.split(SEPARATOR, 2);
        ServiceGroupMeta serviceGroup = ServiceGroupMeta.from(serviceArr[0]);
        return new ServiceMeta(serviceGroup ,serviceArr[1]);
    }

    @Override
    public int hashCode() {
        return Objects.hash(serviceGroup, serviceName);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }

        if (obj == this) {
            return true;
        }

        // The class is final, so only ServiceMeta instances pass this check.
        if (!ServiceMeta.class.isAssignableFrom(obj.getClass())) {
            return false;
        }

        ServiceMeta meta = (ServiceMeta)obj;

        return meta.serviceName.equals(serviceName) && meta.serviceGroup.equals(serviceGroup);
    }

    @Override
    public String toString() {
        return serviceGroup.toString() +  SEPARATOR + serviceName;
    }

    @Override
    public String getServiceString() {
        return toString();
    }

    public PackageServiceMeta toPackageService(String packageId) {
        return new PackageServiceMeta(this, packageId);
    }
}
