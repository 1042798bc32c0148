/*
 * Checked ToroException subtype that is built only from a plain message.
 */
package io.toro.integrate.core.exception;

public class UserUnauthorizedException extends ToroException {
    public UserUnauthorizedException(String message) {
        super(message);
    }
}
