package io.toro.integrate.core.service;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.util.Objects;

/**
 * Holds data for finding a {@link ServiceGroup} in a {@link ESBPackage}. The string
 * representation of a {@link ServiceGroupMeta} consists of the type of the
 * {@link io.toro.integrate.core.invocation.ServiceGroup.Type} and the name of the
 * service group.
 * For Example java:SampleClass
 *
 */
public final class ServiceGroupMeta implements ServiceDescriptor {
    /**
     * PackageServiceMeta.from also uses this to detect the group part of a package service string.
     */
    static final String SEPARATOR = ":";

    private final String name;
    private final io.toro.integrate.core.invocation.ServiceGroup.Type serviceGroupType;

    public ServiceGroupMeta(final io.toro.integrate.core.invocation.ServiceGroup.Type serviceGroupType, final String name) {
        Preconditions.checkNotNull(serviceGroupType, "Service group type must not be null");
        Preconditions.checkArgument(!Strings.isNullOrEmpty(name), "Service group name must not be empty");
        this.name = name;
        this.serviceGroupType = serviceGroupType;
    }

    /**
     * The name of this service group
     *
     * @return the name of this service group. <b>this is usually combined with the
     * {@link io.toro.integrate.core.invocation.ServiceGroup} that this belongs to to
     * make a unique service group</b>
     */
    public String getName() {
        return name;
    }

    /**
     * The type of the {@link io.toro.integrate.core.invocation.ServiceGroup}
     * and name that this represents
     *
     * @return the type of of the ServiceGroup
     */
    public io.toro.integrate.core.invocation.ServiceGroup.Type getServiceGroupType() {
        return serviceGroupType;
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == null) {
            return false;
        }

        if (obj == this) {
            return true;
        }

        // isAssignableFrom would accept subclasses, but the class is final, so only
        // ServiceGroupMeta instances pass.
        if (!ServiceGroupMeta.class.isAssignableFrom(obj.getClass())) {
            return false;
        }

        ServiceGroupMeta meta = (ServiceGroupMeta) obj;

        // equals and hashCode use the same two fields, which keeps them consistent in hash-based
        // collections.
        return meta.name.equals(name) && meta.serviceGroupType == serviceGroupType;
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, serviceGroupType);
    }

    @Override
    public String toString() {
        // For example, a type whose getType() is "java" and the name "SampleClass" give
        // "java:SampleClass". from() parses this form back.
        return String.format("%s%s%s", serviceGroupType.getType(), SEPARATOR, name);
    }

    /**
     * Creates a service group meta from a string
     *
     * @param str the string representation of the ServiceGroup
     * @return a {@link ServiceGroupMeta} that is encoded in this string
     * @throws IllegalArgumentException if this is an invalid service group string
     */
    public static ServiceGroupMeta from(final String str) {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(str), "Service group string must not be empty");
        if (!str.contains(SEPARATOR)) {
            throw new IllegalArgumentException("Invalid Service group string");
        }
        // A limit of 2 splits only at the first colon, so "java:a:b" gives type "java" and name
        // "a:b".
        final String[] serviceGroupArr = str.split(SEPARATOR, 2);

        // An empty name or a name containing "/" is rejected, for example "java:" or "java:a/b".
        if (Strings.isNullOrEmpty(serviceGroupArr[1]) || serviceGroupArr[1].contains("/")) {
            throw new IllegalArgumentException("Invalid service group string");
        }

        // An unknown type prefix fails here with IllegalArgumentException instead of producing a
        // meta with no type.
        final io.toro.integrate.core.invocation.ServiceGroup.Type type =
                io.toro.integrate.core.invocation.ServiceGroup.Type.of(serviceGroupArr[0])
                        .orElseThrow(() -> new IllegalArgumentException(
                                "Service Group type [" + serviceGroupArr[0] +
                                        "] not supported"));

        Preconditions.checkArgument(!Strings.isNullOrEmpty(serviceGroupArr[1]),
                "Service group name must not be empty");
        return new ServiceGroupMeta(type, serviceGroupArr[1]);
    }

    public ServiceMeta toService(final String serviceName) {
        return new ServiceMeta(this, serviceName);
    }

    @Override
    public String getServiceString() {

        return toString();
    }

}
