package io.toro.integrate.core.security;

import org.springframework.security.access.ConfigAttribute;
import org.springframework.security.core.GrantedAuthority;

/**
 * Enum that holds the set of supported {@link ESBAuthorityType}. The
 * {@link GrantedAuthority#getAuthority()} methods returns the string equivalent of
 * the type of this.
 * 
 */
public enum ESBAuthorityType implements GrantedAuthority, ConfigAttribute {
    /**
     * ADMIN_REST reuses the ESB_GROUP prefix, so its authority is
     * "ROLE_ESBGROUP_ESBAPIAdminGroup". That is the same string an ESBGrantedAuthority built for
     * the admin group name produces.
     */
    ECC("ROLE_ECC"), ESB("ROLE_ESB"), ADMIN_REST(ESBGrantedAuthority.RoleType.ESB_GROUP
            .getPrefix() + "ESBAPIAdminGroup");

    /**
     * Group with all permissions
     */
    public static final String ESB_GROUP_ADMIN_NAME = "ESBAPIAdminGroup";

    private final String authorityType;

    ESBAuthorityType(String format) {
        this.authorityType = format;
    }

    @Override
    public String toString() {
        return authorityType;
    }

    /**
     * Returns the same string as toString and getAttribute, so each constant can serve both as a
     * granted authority and as a config attribute.
     */
    @Override
    public String getAuthority() {
        return authorityType;
    }

    @Override
    public String getAttribute() {
        return authorityType;
    }

}
