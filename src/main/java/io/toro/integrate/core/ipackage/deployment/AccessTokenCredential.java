/*
 * Supplies the value of the HTTP Authorization header for calls to another server.
 */
package io.toro.integrate.core.ipackage.deployment;

/**
 * Credentials for another server, sent as the value of the HTTP {@code Authorization} header.
 */
public interface AccessTokenCredential {

    String getAuthorization();
}
