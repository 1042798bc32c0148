package io.toro.integrate.core.security.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Denotes for which {@link ESBUser}s and {@link ESBUserGroup}s a certain method should
 * be accessible. If this annotation is present on a method then the access will be
 * denied to all but those {@link ESBUser}s and {@link ESBUserGroup}s specified by
 * the {@link ESBSecured#groups()} and {@link ESBSecured#users()} properties
 *
 */
@Target({ElementType.METHOD, ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface ESBSecured {

    /**
     * The names of the {@link ESBUserGroup}s that are allowed to access this particular
     * method
     *
     * @return string of names of groups that can access this
     */
    String[] groups() default {};

    /**
     * The names of the {@link ESBUser}s that are allowed to access this particular
     * method
     *
     * @return string of names of users that can access this
     */
    String[] users() default {};

}
