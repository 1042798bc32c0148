package io.toro.integrate.core.deployment;

import java.net.URI;

/**
 * Another running server that packages are deployed to.
 */
public final class RemoteServer {

    private final String name;
    private final URI uri;

    public RemoteServer(String name, URI uri) {
        this.name = name;
        this.uri = uri;
    }

    public String getName() {
        return name;
    }

    public URI uri() {
        return uri;
    }
}
