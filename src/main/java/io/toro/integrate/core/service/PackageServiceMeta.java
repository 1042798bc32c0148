package io.toro.integrate.core.service;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.util.Objects;

/**
 * Holds data for invoking a Service in a {@link ESBPackage}. The string representation
 * of a {@link PackageServiceMeta} consists of the name of the {@link ESBPackage} it
 * belongs to, the type of {@link ServiceGroup} it
 * belongs to and the name of {@link Service}.
 * See {@link ServiceMeta} for information on supported
 * {@link ServiceGroup.Type}
 *
 * For Example ESBSample://ESBJava:SampleClass:waiting
 *
 */
public final class PackageServiceMeta implements ServiceDescriptor {

    static final String SEPARATOR = "://";

    private final ServiceMeta service;
    private final String packageName;

    /**
     * Both parts are required. A null service fails with NullPointerException, and an empty
     * package name fails with IllegalArgumentException.
     */
    public PackageServiceMeta(final ServiceMeta service, final String packageName) {
        Preconditions.checkNotNull(service, "Service must not be null");
        Preconditions.checkArgument(!Strings.isNullOrEmpty(packageName), "packageName must not be empty");
        this.service = service;
        this.packageName = packageName;
    }

    public ServiceMeta getService() {
        return service;
    }

    public String getPackageName() {
        return packageName;
    }

    /**
     * Creates a package service meta from the given string representation
     *
     * @param str the string representation of the package service meta
     * @return a {@link PackageServiceMeta} that is encoded in this string
     * @throws IllegalArgumentException if the string is in an invalid format
     */
    public static PackageServiceMeta from(final String str) {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(str), "Package service string  must not be empty");
        if (str.contains(SEPARATOR) && str.contains(ServiceGroupMeta.SEPARATOR)) {
            final String[] packageServiceArr = str.split(SEPARATOR, 2);
            final ServiceMeta serviceMeta = ServiceMeta.from(packageServiceArr[1]);
            return new PackageServiceMeta(serviceMeta, packageServiceArr[0]);
        }
        throw new IllegalArgumentException("Invalid Package Service name format");
    }

    @Override
    public int hashCode() {
        return Objects.hash(service, packageName);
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
        // PackageServiceMeta instances pass.
        if (!PackageServiceMeta.class.isAssignableFrom(obj.getClass())) {
            return false;
        }

        final PackageServiceMeta meta = (PackageServiceMeta) obj;
        // equals and hashCode use the same two fields, which keeps them consistent in hash-based
        // collections.
        return meta.service.equals(service) && meta.packageName.equals(packageName);
    }

    @Override
    public String toString() {
        // getServiceString returns this too, so changing this format changes the service string as
        // well.
        return String.format("%s%s%s", packageName, SEPARATOR, service.getServiceString());
    }

    @Override
    public String getServiceString() {
        return toString();
    }

}
