/*
 * Deploys a locally installed package to a remote server, addressed either by URI or by a stored
 * server name. Both public deployPackage overloads turn a credentials model into an
 * AccessTokenCredential; the name form first resolves the URI through the server repository. Both
 * then funnel into deploy, which looks up the package, builds a DeploymentConfiguration from the
 * three flags and hands everything to the deployment service. The repository, service and package
 * manager are static fields filled by the Spring constructor, which must run before any call.
 * Lookups that find nothing raise PackageDeploymentException.
 */
package io.toro.integrate;

import io.toro.gloop.annotation.GloopComment;
import io.toro.gloop.annotation.GloopObjectParameter;
import io.toro.gloop.annotation.GloopParameter;
import io.toro.gloop.object.property.GloopModel;
import io.toro.integrate.core.deployment.RemoteServer;
import io.toro.integrate.core.esbpackage.manager.PackageManager;
import io.toro.integrate.core.esbpackage.model.ESBPackage;
import io.toro.integrate.core.ipackage.deployment.AccessTokenCredential;
import io.toro.integrate.core.ipackage.deployment.BasicCredential;
import io.toro.integrate.core.ipackage.deployment.OAuth2Credential;
import io.toro.integrate.core.remote.manager.DeploymentConfiguration;
import io.toro.integrate.core.remote.manager.PackageDeploymentException;
import io.toro.integrate.core.remote.manager.RemoteDeploymentService;
import io.toro.integrate.core.remote.manager.RemoteServerRepository;

import java.net.URI;

import org.springframework.beans.factory.annotation.Autowired;

public final class RemoteDeploymentMethods {

    /**
     * Shared by every static method and null until the constructor has run.
     */
    private static RemoteServerRepository remoteServerRepository;
    private static RemoteDeploymentService remoteDeploymentService;
    private static PackageManager packageManager;

    @Autowired
    public RemoteDeploymentMethods(
        final RemoteServerRepository remoteServerRepository,
        final RemoteDeploymentService remoteDeploymentService,
        final PackageManager packageManager
    ) {
        RemoteDeploymentMethods.remoteServerRepository = remoteServerRepository;
        RemoteDeploymentMethods.remoteDeploymentService = remoteDeploymentService;
        RemoteDeploymentMethods.packageManager = packageManager;
    }

    /**
     * Maps the credentials model by its type key: basic reads username and password from the
     * nested basic model, and oauth2 reads accessToken from the nested oauth2 model.
     */
    private static AccessTokenCredential get(final GloopModel credentials)
        throws PackageDeploymentException {
        if (credentials == null)
            throw new PackageDeploymentException("Credentials not set");

        String type = (String) credentials.get("type");

        // A switch on a String throws NullPointerException when type is missing; any type other
        // than the two cases falls through to return null.
        switch (type) {
            case "basic":
                GloopModel basicCredentials = (GloopModel) credentials.get("basic");
                return BasicCredential.create(
                    (String) basicCredentials.get("username"),
                    (String) basicCredentials.get("password"));

            case "oauth2":
                GloopModel oauth2Credentials = (GloopModel) credentials.get("oauth2");
                return OAuth2Credential.create((String) oauth2Credentials.get("accessToken"));
        }
        // A null credential is not rejected here; it goes on to the DeploymentConfiguration
        // builder as is.
        return null;
    }

    private static RemoteServer internalRead(final String serverName)
        throws PackageDeploymentException {
        // Turns an empty Optional into a PackageDeploymentException naming the requested server.
        return remoteServerRepository
            .findServerByName(serverName)
            .orElseThrow(() ->
                new PackageDeploymentException("No Remote server found with name " + serverName));
    }

    private static void deploy(
        final URI serverUrl,
        final String packageName,
        final AccessTokenCredential credential,
        final boolean startPackageOnRemoteServer,
        final boolean includePackageProperties,
        final boolean deleteExistingPackage
    ) throws Throwable {
        // The package is looked up before the configuration is built, so an unknown package name
        // fails before the remote deployment service is called.
        ESBPackage esbPackage = getPackage(packageName);

        // Each flag maps one-to-one onto a builder option; the public defaults are start true,
        // include properties true and delete false.
        DeploymentConfiguration config = new DeploymentConfiguration.Builder(credential)
            .startPackageOnRemoteServer(startPackageOnRemoteServer)
            .includePackagePropertiesOnUpload(includePackageProperties)
            .deleteExistingPackage(deleteExistingPackage)
            .build();
        remoteDeploymentService.deploy(esbPackage, serverUrl, config);
    }

    private static ESBPackage getPackage(final String packageName)
        throws PackageDeploymentException {
        ESBPackage found = packageManager.getPackage(packageName);
        // A null from the package manager is the only not-found signal checked; it becomes a
        // PackageDeploymentException carrying the name.
        if (found == null) throw new PackageDeploymentException(
            "No package found with name " + packageName);
        return found;
    }

    /**
     * Deploys package to specified {@link URI Integrate instance}
     */
    @GloopComment("Deploys package to specified {@link URI Integrate instance}")
    public static void deployPackage(
        @GloopParameter(value = "target URI of remote server", allowNull = false)
        final URI serverUrl,
        @GloopParameter(value = "name of package to be deployed", allowNull = false)
        final String packageName,
        @GloopParameter(value = "login details of remote server", allowNull = false)
        @GloopObjectParameter("credentials#io.toro.integrate.user.Credentials{\n}")
        final GloopModel credentials,
        @GloopParameter(
            value = "start package on remote server after deploying",
            allowNull = false,
            defaultValue = "true"
        )
        final boolean startPackageOnRemoteServer,
        @GloopParameter(value = "include package properties", allowNull = false, defaultValue = "true")
        final boolean includePackageProperties,
        @GloopParameter(
            value = "delete package on remote server if existing",
            allowNull = false,
            defaultValue = "false"
        )
        final boolean deleteExistingPackage
    ) throws Throwable {
        // Credentials are converted before deploy runs, so a credentials error surfaces before the
        // package lookup.
        deploy(
            serverUrl,
            packageName,
            get(credentials),
            startPackageOnRemoteServer,
            includePackageProperties,
            deleteExistingPackage
        );
    }

    /**
     * Arguments are evaluated left to right, so the server name is resolved before credentials are
     * read and before the package is looked up; given an unknown server and bad credentials, the
     * missing-server error is the one thrown.
     */
    @GloopComment("Deploys package to specified Integrate instance name")
    public static void deployPackage(
        @GloopParameter(value = "target remote server name", allowNull = false)
        final String serverName,
        @GloopParameter(value = "name of package to be deployed", allowNull = false)
        final String packageName,
        @GloopParameter(value = "login details of remote server", allowNull = false)
        @GloopObjectParameter("credentials#io.toro.integrate.user.Credentials{\n}")
        final GloopModel credentials,
        @GloopParameter(
            value = "start package on remote server after deploying",
            allowNull = false,
            defaultValue = "true"
        )
        final boolean startPackageOnRemoteServer,
        @GloopParameter(value = "include package properties", allowNull = false, defaultValue = "true")
        final boolean includePackageProperties,
        @GloopParameter(
            value = "delete package on remote server if existing",
            allowNull = false,
            defaultValue = "false"
        )
        final boolean deleteExistingPackage
    ) throws Throwable {
        deploy(
            internalRead(serverName).uri(),
            packageName,
            get(credentials),
            startPackageOnRemoteServer,
            includePackageProperties,
            deleteExistingPackage
        );
    }
}
