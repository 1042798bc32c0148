/*
 * Exposes a package class's public methods as a service group. The class is loaded when the group
 * is built, and instance methods share one lazily made instance.
 */
package io.toro.integrate.core.service;

import com.google.common.base.Suppliers;

import io.toro.integrate.core.esbpackage.model.ESBPackage;
import io.toro.integrate.core.util.ServiceGroupUtils;

import java.nio.file.Path;
import java.util.List;
import java.util.function.Supplier;

/**
 * The public methods of a class of a package ({@code java:<class name>}); instance methods run on
 * one instance made with the class's no-arg constructor.
 */
public class ClassServiceGroup extends ServiceGroup {

    private final Class<?> type;
    private final Supplier<Object> instance;

    public ClassServiceGroup(ESBPackage esbPackage, ServiceGroupMeta meta) {
        super(meta.getServiceGroupType(), meta.getName(), esbPackage);
        try {
            // Passing true runs the class's static initializers as it loads. A class that is not
            // found fails construction with IllegalArgumentException.
            this.type = Class.forName(meta.getName(), true, esbPackage.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException("Class [" + meta.getName() + "] not found", e);
        }
        // The instance is made on the first instance-method call and then reused. A class with
        // only static methods, or with no public no-arg constructor, still loads, and failures
        // show only when an instance method is called.
        this.instance = Suppliers.memoize(() -> {
            try {
                return type.getConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Unable to create an instance of [" + type.getName() + "]", e);
            }
        })::get;
    }

    @Override
    public Object getServiceObject() {
        // This returns the Class itself, not the instance.
        return type;
    }

    @Override
    protected List<Service> populateServices() {
        return MethodService.of(getEsbPackage(), serviceGroupMeta, null, type, params -> instance.get());
    }

    @Override
    public Service getService(String name) {
        return MethodService.find(getServices(), name);
    }

    /** @return the security file beside the class file; none for the JDK's classes */
    @Override
    public Path getSecurityFilePath() {
        // Classes loaded from the JDK have no code source, so the check returns null instead of
        // resolving a file beside them.
        return type.getProtectionDomain().getCodeSource() == null ? null : ServiceGroupUtils.resolveSecurityFile(type);
    }
}
