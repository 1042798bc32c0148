/*
 * Holds the optional settings for a package deployment: a credential and three flags that choose
 * whether the package is started on the remote server, whether an existing package is deleted, and
 * whether package properties are included in the upload. Instances are made only through the
 * nested Builder, whose constructor fixes the credential; flags left unset stay false.
 */
package io.toro.integrate.core.remote.manager;

import io.toro.integrate.core.ipackage.deployment.AccessTokenCredential;

/**
 * POJO to keep optional deployment configurations
 */
public final class DeploymentConfiguration {

    private final AccessTokenCredential credential;
    private final boolean startPackageOnRemoteServer;
    private final boolean deleteExistingPackage;
    private final boolean includePackagePropertiesOnUpload;

    /**
     * Copies the builder's current values once, so later builder calls do not change an instance
     * that is already built.
     */
    private DeploymentConfiguration(Builder builder) {
        this.credential = builder.credential;
        this.startPackageOnRemoteServer = builder.startPackageOnRemoteServer;
        this.deleteExistingPackage = builder.deleteExistingPackage;
        this.includePackagePropertiesOnUpload = builder.includePackagePropertiesOnUpload;
    }

    public AccessTokenCredential getCredential() {
        return credential;
    }

    public boolean isStartPackageOnRemoteServer() {
        return startPackageOnRemoteServer;
    }

    public boolean isDeleteExistingPackage() {
        return deleteExistingPackage;
    }

    public boolean isIncludePackagePropertiesOnUpload() {
        return includePackagePropertiesOnUpload;
    }

    /**
     * The same builder can be reused; each build call returns a new instance holding the values
     * set so far.
     */
    public static final class Builder {
        private final AccessTokenCredential credential;
        private boolean startPackageOnRemoteServer;
        private boolean deleteExistingPackage;
        private boolean includePackagePropertiesOnUpload;

        public Builder(AccessTokenCredential credential) {
            this.credential = credential;
        }

        public Builder startPackageOnRemoteServer(boolean startPackageOnRemoteServer) {
            this.startPackageOnRemoteServer = startPackageOnRemoteServer;
            return this;
        }

        public Builder deleteExistingPackage(boolean deleteExistingPackage) {
            this.deleteExistingPackage = deleteExistingPackage;
            return this;
        }

        public Builder includePackagePropertiesOnUpload(boolean includePackagePropertiesOnUpload) {
            this.includePackagePropertiesOnUpload = includePackagePropertiesOnUpload;
            return this;
        }

        /**
         * Calling build right after the constructor yields a configuration with all three flags
         * false.
         */
        public DeploymentConfiguration build() {
            return new DeploymentConfiguration(this);
        }
    }
}
