/*
 * Deploys a package to another server over HTTP. deploy builds the remote server's packages URL
 * and may first send a DELETE for the package of the same name. It then zips the package's folder
 * in memory and POSTs the zip. Both requests go through send, which adds the credential's header
 * and turns a non-2xx answer into a PackageDeploymentException carrying the response body. One
 * client serves both requests and is closed when deploy returns. An IOException from either
 * request or from zipping is wrapped with the package name and the endpoint.
 */
package io.toro.integrate.core.remote.manager;

import io.toro.integrate.core.esbpackage.model.ESBPackage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/**
 * Deploys a package to another server: its folder as a zip, posted to the other server's
 * {@code /packages} with the credential's {@code Authorization} header; its package of the same
 * name is deleted first when asked.
 */
public class HttpRemoteDeploymentService implements RemoteDeploymentService {

    @Override
    public void deploy(ESBPackage esbPackage, URI serverEndpoint, DeploymentConfiguration configuration)
            throws PackageDeploymentException {
        String packages = serverEndpoint.toString().replaceAll("/+$", "") + "/packages";
        try (CloseableHttpClient client = HttpClients.createDefault()) {
            if (configuration.isDeleteExistingPackage()) {
                // A 404 is also accepted, so asking to delete a package the remote server does not
                // have does not fail the deploy.
                send(client, new HttpDelete(packages + "/" + esbPackage.getName()), configuration, HttpStatus.SC_NOT_FOUND);
            }
            // The start flag goes in the query string as the literal "true" or "false".
            HttpPost upload = new HttpPost(packages + "?start=" + configuration.isStartPackageOnRemoteServer());
            upload.setEntity(new ByteArrayEntity(zip(esbPackage, configuration.isIncludePackagePropertiesOnUpload()),
                    ContentType.create("application/zip")));
            // Passing 0 accepts nothing beyond 2xx, since no real status is 0.
            send(client, upload, configuration, 0);
        } catch (IOException e) {
            throw new PackageDeploymentException("Unable to deploy package [" + esbPackage.getName() + "] to " + serverEndpoint, e);
        }
    }

    private static void send(CloseableHttpClient client, HttpRequestBase request, DeploymentConfiguration configuration,
            int alsoAccepted) throws IOException, PackageDeploymentException {
        if (configuration.getCredential() != null) {
            request.setHeader("Authorization", configuration.getCredential().getAuthorization());
        }
        HttpResponse response = client.execute(request);
        int status = response.getStatusLine().getStatusCode();
        // The body is read on every answer, so the entity is consumed; on failure it ends up in
        // the exception message.
        String body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity());
        // Integer division groups the status: 204 / 100 = 2 passes, while 404 / 100 = 4 fails
        // unless alsoAccepted is 404.
        if (status / 100 != 2 && status != alsoAccepted) {
            throw new PackageDeploymentException(request.getMethod() + " " + request.getURI() + " answered " + status + ": " + body);
        }
    }

    /** @return the package's folder as a zip whose entries start with the package's name */
    private static byte[] zip(ESBPackage esbPackage, boolean includeProperties) throws IOException {
        Path home = Paths.get(esbPackage.getHome());
        // This is a relative path matched against each file's path relative to home. When
        // properties are left out, every file at or below home/conf/properties is skipped.
        Path properties = Paths.get("conf", "properties");
        List<Path> files;
        // The walk stream holds open directory handles, so it is closed by the try block.
        try (Stream<Path> walk = Files.walk(home)) {
            files = walk.filter(Files::isRegularFile)
                    .filter(file -> includeProperties || !home.relativize(file).startsWith(properties))
                    .collect(Collectors.toList());
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The zip stream must be closed before toByteArray so that the zip's closing directory is
        // written into the bytes.
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Path file : files) {
                // Each entry is prefixed with the package name and backslashes become slashes, so
                // a relative path conf\a.xml on Windows becomes pkg/conf/a.xml.
                zip.putNextEntry(new ZipEntry(esbPackage.getName() + "/" + home.relativize(file).toString().replace('\\', '/')));
                Files.copy(file, zip);
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }
}
