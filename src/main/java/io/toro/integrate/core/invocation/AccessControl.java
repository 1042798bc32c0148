/*
 * Pairs the user names and group names allowed to run a service group's services; both iterables
 * are stored and returned as passed.
 */
package io.toro.integrate.core.invocation;

/**
 * The users and groups that may run the services of a service group.
 */
public final class AccessControl {

    private final Iterable<String> users;
    private final Iterable<String> groups;

    public AccessControl(Iterable<String> users, Iterable<String> groups) {
        this.users = users;
        this.groups = groups;
    }

    public Iterable<String> users() {
        return users;
    }

    public Iterable<String> groups() {
        return groups;
    }
}
