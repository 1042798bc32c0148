/*
 * Keeps the bare access token and adds the bearer prefix each time the header value is asked for.
 */
package io.toro.integrate.core.ipackage.deployment;

/**
 * An OAuth 2 access token, sent as a bearer token.
 */
public final class OAuth2Credential implements AccessTokenCredential {

    private final String accessToken;

    private OAuth2Credential(String accessToken) {
        this.accessToken = accessToken;
    }

    public static OAuth2Credential create(String accessToken) {
        return new OAuth2Credential(accessToken);
    }

    @Override
    public String getAuthorization() {
        // The stored token has no prefix, so the "Bearer " text is never doubled, whatever the
        // token holds.
        return "Bearer " + accessToken;
    }
}
