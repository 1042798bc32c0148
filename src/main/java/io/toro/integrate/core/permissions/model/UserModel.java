package io.toro.integrate.core.permissions.model;

import java.io.Serializable;

/**
 * Base model for user, user groups and related models.
 *
 */
public abstract class UserModel implements Serializable {
    
}
