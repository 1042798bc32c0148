/*
 * Models a user or group as a Spring Security authority and configuration attribute whose string
 * is the role type's prefix followed by a raw name; for example, value "ops" with ESB_GROUP
 * becomes "ROLE_ESBGROUP_ops". The constructor hands that string to SecurityConfig, and
 * getAuthority and getAttribute rebuild it from the stored fields. Equality and hashing use the
 * raw value and role type instead of the prefixed string.
 */
package io.toro.integrate.core.security;

import java.util.Objects;

import org.springframework.security.access.SecurityConfig;
import org.springframework.security.core.GrantedAuthority;

public class ESBGrantedAuthority extends SecurityConfig implements GrantedAuthority {

    private final String value;
    private final RoleType roleType;

    public enum RoleType {

        ESB_GROUP("ROLE_ESBGROUP_"), ESB_USER("ROLE_ESBUSER_");

        private String prefix;

        RoleType(String prefix) {
            this.prefix = prefix;
        }

        public String getPrefix() {
            return prefix;
        }

        public String prefix(String str) {
            return prefix.concat(str);
        }
    }

    public ESBGrantedAuthority(String value, RoleType roleType) {
        super(toStringRole(value, roleType));
        this.value = value;
        this.roleType = roleType;
    }

    @Override
    public String getAuthority() {
        return toStringRole(value, roleType);
    }

    public RoleType getRoleType() {
        return roleType;
    }

    @Override
    public String getAttribute() {
        return getAuthority();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj instanceof ESBGrantedAuthority) {
            ESBGrantedAuthority auth = (ESBGrantedAuthority) obj;
            return value.equals(auth.value) && roleType == auth.roleType;
        }
        return false;
    }

    @Override
    public int hashCode() {
        return Objects.hash(value, roleType);
    }

    /**
     * A null value gives null instead of a prefixed string; otherwise it is the prefix and then
     * the value, so a name that already carries the prefix gets it twice.
     */
    public static String toStringRole(String value, RoleType type) {
        if (value == null) {
            return value;
        }
        return type.getPrefix().concat(value);
    }

}
