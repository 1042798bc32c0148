package io.toro.integrate.core.service;

import io.toro.integrate.core.esbpackage.model.ESBPackage;

/**
 * A factory that creates {@link ServiceGroup}s
 *
 */
public interface ServiceGroupFactory {

    /**
     * Creates a new {@link ServiceGroup}
     *
     * @return new {@link ServiceGroup}
     */
    ServiceGroup getServiceGroup(final ESBPackage esbPackage,
                                 final ServiceGroupMeta serviceGroupMeta);

}
