/*
 * A Principal holding a name fixed at construction. A name that StringMethods.isEmpty reports as
 * empty is replaced with User.ANONYMOUS_USER_NAME.
 */
package io.toro.integrate.core.endpoint.user;

import io.toro.integrate.StringMethods;
import io.toro.integrate.core.permissions.model.User;

import java.security.Principal;

/**
 * User that is used when calling services via endpoints
 */
public class EndpointUser implements Principal {

    /**
     * Set only in the constructor, since there is no setter.
     */
    private String name;

    public EndpointUser(String name) {
        if(StringMethods.isEmpty(name)) {
            this.name = User.ANONYMOUS_USER_NAME;
        } else {
            this.name = name;
        }
    }

    @Override
    public String getName() {
        return name;
    }
}
