/*
 * Builds the basic-authentication header value once, when the credential is made, and returns the
 * same string on every call.
 */
package io.toro.integrate.core.ipackage.deployment;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * A user name and password, sent with HTTP basic authentication.
 */
public final class BasicCredential implements AccessTokenCredential {

    private final String authorization;

    private BasicCredential(String authorization) {
        this.authorization = authorization;
    }

    /**
     * Joins the name and password with a colon, Base64-encodes the UTF-8 bytes and prefixes "Basic
     * ". For example, user "a" and password "b" give "a:b", which encodes to "Basic YTpi".
     */
    public static BasicCredential create(String username, String password) {
        return new BasicCredential("Basic " + Base64.getEncoder()
                .encodeToString((username + ":" + password).getBytes(StandardCharsets.UTF_8)));
    }

    @Override
    public String getAuthorization() {
        return authorization;
    }
}
