/*
 * Exposes one named bean of the package's Spring context as a service group. The bean is fetched
 * once when the group is built, and every method service runs on that same instance.
 */
package io.toro.integrate.core.service;

import io.toro.integrate.core.esbpackage.model.ESBPackage;

import java.nio.file.Path;
import java.util.List;

/**
 * The public methods of a bean ({@code bean:<bean name>}) of the package's application context,
 * or of the server's.
 */
public class BeanServiceGroup extends ServiceGroup {

    private final Object bean;

    public BeanServiceGroup(ESBPackage esbPackage, ServiceGroupMeta meta) {
        super(meta.getServiceGroupType(), meta.getName(), esbPackage);
        // The lookup happens in the constructor, so a missing bean fails when the group is built,
        // not on the first call.
        this.bean = esbPackage.getSpringContext().getBean(meta.getName());
    }

    @Override
    public Object getServiceObject() {
        return bean;
    }

    @Override
    protected List<Service> populateServices() {
        // There is no source file, and the target ignores the call's parameters and always returns
        // the same bean.
        return MethodService.of(getEsbPackage(), serviceGroupMeta, null, bean.getClass(), params -> bean);
    }

    @Override
    public Service getService(String name) {
        return MethodService.find(getServices(), name);
    }

    @Override
    public Path getSecurityFilePath() {
        // Bean groups never have a security file.
        return null;
    }
}
