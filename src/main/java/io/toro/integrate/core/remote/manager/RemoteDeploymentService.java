package io.toro.integrate.core.remote.manager;

import io.toro.integrate.core.esbpackage.model.ESBPackage;

import java.net.URI;

/**
 * Represents an interface for providing remote package deployment services
 */
public interface RemoteDeploymentService {

    /**
     * Deploy the data from the {@link ESBPackage} to the remote server instance located at
     * the specified {@link URI}
     * @param esbPackage The source package from which data should be sourced
     * @param serverEndpoint The server URI
     * @param deploymentConfiguration The package deployment configuration
     * @throws PackageDeploymentException Thrown if there was a problem encountered during
     * deployment
     */
    @Deprecated
    void deploy(ESBPackage esbPackage, URI serverEndpoint,
                DeploymentConfiguration deploymentConfiguration) throws PackageDeploymentException;
}
