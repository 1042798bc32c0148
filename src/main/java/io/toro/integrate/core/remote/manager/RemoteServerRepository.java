/*
 * Looks up a remote server's URL by name in the server's settings.
 */
package io.toro.integrate.core.remote.manager;

import io.toro.integrate.core.deployment.RemoteServer;
import io.toro.integrate.core.util.PropertiesManager;

import java.net.URI;
import java.util.Optional;

/**
 * The remote servers named in the server's settings: {@code remote.server.<name>.url=<url>}.
 */
public class RemoteServerRepository {

    /**
     * This is empty when no such property exists; URI.create throws IllegalArgumentException on a
     * malformed URL.
     */
    public Optional<RemoteServer> findServerByName(String name) {
        return Optional.ofNullable(PropertiesManager.getProperty("remote.server." + name + ".url"))
                .map(url -> new RemoteServer(name, URI.create(url)));
    }
}
