/*
 * Manages users and groups through JPA, one transaction per call. Users are found through a
 * criteria query on a named attribute, and passwords are hashed with BCrypt on save unless already
 * hashed. Group membership is held on the user side, so adding, removing and deleting groups all
 * edit users' group sets. Access tokens come from Spring Security OAuth token services backed by
 * an in-memory store. They exist only in this instance's memory, and they are found again by the
 * same fixed client id.
 */
package io.toro.integrate.core.permissions.service;

import io.toro.integrate.common.orm.EntityTransactions;
import io.toro.integrate.core.exception.ToroException;
import io.toro.integrate.core.permissions.model.User;
import io.toro.integrate.core.permissions.model.UserGroup;
import io.toro.integrate.core.permissions.model.UserModel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Root;

import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.security.oauth2.common.OAuth2AccessToken;
import org.springframework.security.oauth2.provider.OAuth2Authentication;
import org.springframework.security.oauth2.provider.OAuth2Request;
import org.springframework.security.oauth2.provider.token.DefaultTokenServices;
import org.springframework.security.oauth2.provider.token.TokenStore;
import org.springframework.security.oauth2.provider.token.store.InMemoryTokenStore;

/**
 * The users and groups in the program's own database, their passwords BCrypt-hashed, and the
 * users' OAuth 2 access tokens.
 */
public class JpaPermissionManager implements PermissionManager {

    /**
     * Used both when tokens are issued and when they are looked up, so the two must match for a
     * user's token to be found.
     */
    static final String CLIENT_ID = "integrate";

    /**
     * Only these types are treated as field lookups; any other value makes findUser check a
     * password instead.
     */
    private static final Set<String> LOOKUP_TYPES = Set.of("username", "emailAddress", "email", "id");

    private final EntityManagerFactory entityManagerFactory;
    private final BCryptPasswordEncoder passwordEncoder = new BCryptPasswordEncoder();
    private final TokenStore tokenStore = new InMemoryTokenStore();
    private final DefaultTokenServices tokenServices = new DefaultTokenServices();

    public JpaPermissionManager(EntityManagerFactory entityManagerFactory) {
        this.entityManagerFactory = entityManagerFactory;
        tokenServices.setTokenStore(tokenStore);
        // The token services keep their tokens in this store, which is why
        // findOAuth2AccessTokenByUser can query it directly. Refresh tokens are issued along with
        // access tokens.
        tokenServices.setSupportRefreshToken(true);
    }

    private <T> T inTransaction(Function<EntityManager, T> work) {
        return EntityTransactions.inTransaction(entityManagerFactory, work);
    }

    @Override
    public User findUser(String userName) {
        List<User> found = findUsers("username", userName);
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * Finds the user by the value of the field that {@code type} names ({@code username},
     * {@code email}, {@code id}); any other {@code type} is the password of the user named
     * {@code value}, who is found only when it matches.
     */
    @Override
    public User findUser(String value, String type) {
        if (LOOKUP_TYPES.contains(type)) {
            // "email" is mapped to the emailAddress attribute; the other names are used as
            // attribute names directly.
            List<User> found = findUsers("email".equals(type) ? "emailAddress" : type, value);
            return found.isEmpty() ? null : found.get(0);
        }
        User user = findUser(value);
        // The password is checked against the stored BCrypt hash. A null type or an unknown user
        // gives null.
        return user != null && type != null && passwordEncoder.matches(type, user.getPassword()) ? user : null;
    }

    @Override
    public User findUserByEmail(String email) {
        return findUser(email, "email");
    }

    @Override
    public UserGroup findGroup(String name) {
        return name == null ? null : inTransaction(manager -> manager.find(UserGroup.class, name));
    }

    /** Saves a user (its plain password hashed; an existing user of the name is updated) or a group. */
    @Override
    public void save(UserModel model) {
        if (model instanceof User) {
            User user = (User) model;
            // A value that already has the BCrypt form ($2, an optional a, b or y, $, two digits,
            // $, then 53 characters) is kept as is, so saving a loaded user does not hash its hash
            // again. A plain value such as "secret" is encoded.
            if (user.getPassword() != null && !user.getPassword().matches("\\$2[aby]?\\$\\d\\d\\$.{53}")) {
                user.setPassword(passwordEncoder.encode(user.getPassword()));
            }
            // Copying the existing user's id makes the merge update that row instead of inserting
            // a second user with the same name.
            User existing = findUser(user.getUsername());
            if (existing != null) {
                user.setId(existing.getId());
            }
        }
        inTransaction(manager -> manager.merge(model));
    }

    @Override
    public void addUserToGroup(String user, String group) throws ToroException {
        changeGroups(user, group, true);
    }

    @Override
    public void removeUserFromGroup(String user, String group) throws ToroException {
        changeGroups(user, group, false);
    }

    private void changeGroups(String userName, String groupName, boolean add) throws ToroException {
        User user = findUser(userName);
        UserGroup group = findGroup(groupName);
        if (user == null || group == null) {
            throw new ToroException("No " + (user == null ? "user " + userName : "group " + groupName));
        }
        // The set is copied before it is changed, then set back and merged. Adding a group the
        // user already has, or removing one the user lacks, leaves the set unchanged.
        Set<UserGroup> groups = new HashSet<>(user.getUserGroups());
        if (add) {
            groups.add(group);
        } else {
            groups.remove(group);
        }
        user.setUserGroups(groups);
        inTransaction(manager -> manager.merge(user));
    }

    /** Deletes the user of that id, or else of that name. */
    @Override
    public void deleteUser(String user) throws ToroException {
        // The value is tried first as an id and then as a user name.
        User found = findUser(user, "id");
        User deleted = found != null ? found : findUser(user);
        if (deleted == null) {
            throw new ToroException("No user " + user);
        }
        inTransaction(manager -> {
            // The user found earlier is detached, so it is found again inside this transaction;
            // remove accepts only a managed entity.
            manager.remove(manager.find(User.class, deleted.getId()));
            return null;
        });
    }

    @Override
    public void deleteGroup(String group) throws ToroException {
        if (findGroup(group) == null) {
            throw new ToroException("No group " + group);
        }
        inTransaction(manager -> {
            UserGroup found = manager.find(UserGroup.class, group);
            // Membership is held on the user side, so the group is taken out of each member's set
            // before it is removed. The members list is copied because it may change while it is
            // looped over.
            for (User member : new ArrayList<>(found.getUsers())) {
                member.getUserGroups().remove(found);
            }
            manager.remove(found);
            return null;
        });
    }

    @Override
    public List<User> findUsers() {
        return inTransaction(manager -> manager.createQuery("select u from User u", User.class).getResultList());
    }

    /** @return the users whose field (an attribute of {@link User}) has the value */
    @Override
    public List<User> findUsers(String field, String value) {
        return inTransaction(manager -> {
            CriteriaBuilder builder = manager.getCriteriaBuilder();
            CriteriaQuery<User> query = builder.createQuery(User.class);
            Root<User> user = query.from(User.class);
            // Path.get throws IllegalArgumentException when the field is not an attribute of User.
            return manager.createQuery(query.where(builder.equal(user.get(field), value))).getResultList();
        });
    }

    @Override
    public List<User> findUsers(Predicate<User> filter) {
        // Loads every user and filters them in memory.
        return findUsers().stream().filter(filter).collect(Collectors.toList());
    }

    @Override
    public List<UserGroup> findGroups() {
        return inTransaction(manager -> manager.createQuery("select g from UserGroup g", UserGroup.class).getResultList());
    }

    @Override
    public List<UserGroup> findGroupsByNames(List<String> groupNames) {
        return inTransaction(manager -> manager.createQuery("select g from UserGroup g where g.name in :names", UserGroup.class)
                .setParameter("names", groupNames).getResultList());
    }

    @Override
    public OAuth2AccessToken findOAuth2AccessTokenByUser(User user) {
        Collection<OAuth2AccessToken> tokens = tokenStore.findTokensByClientIdAndUserName(CLIENT_ID, user.getUsername());
        // When a user has several tokens, whichever the store's collection yields first is
        // returned.
        return tokens.isEmpty() ? null : tokens.iterator().next();
    }

    /** Issues an access token for the user, with the user's authorities, and counts it on the user. */
    @Override
    public OAuth2AccessToken generateToken(User user) throws ToroException {
        if (user == null) {
            throw new ToroException("No user to issue a token to");
        }
        // The request is marked approved, with read and write scopes and the user's authorities,
        // so the token services issue a token without any further approval step.
        OAuth2Request request = new OAuth2Request(new HashMap<>(), CLIENT_ID, user.getAuthorities(), true,
                Set.of("read", "write"), null, null, null, null);
        OAuth2AccessToken token = tokenServices.createAccessToken(new OAuth2Authentication(request,
                new UsernamePasswordAuthenticationToken(user.getUsername(), null, user.getAuthorities())));
        user.setLastTokenIssuedDate(new Date());
        // A null counter starts at 1. The new date and count are then merged into the database.
        user.setTokenIssuedCounter(user.getTokenIssuedCounter() == null ? 1 : user.getTokenIssuedCounter() + 1);
        inTransaction(manager -> manager.merge(user));
        return token;
    }
}
