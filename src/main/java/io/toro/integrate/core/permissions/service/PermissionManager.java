package io.toro.integrate.core.permissions.service;

import io.toro.integrate.core.exception.ToroException;
import io.toro.integrate.core.permissions.model.User;
import io.toro.integrate.core.permissions.model.UserGroup;
import io.toro.integrate.core.permissions.model.UserModel;

import java.util.List;
import java.util.function.Predicate;

import org.springframework.security.oauth2.common.OAuth2AccessToken;

/**
 * PermissionManager interface
 */
public interface PermissionManager {

    /**
     * Find user from username as identifier.
     * @param userName username
     * @return User
     */
    User findUser(String userName) throws ToroException;

    /**
     * Find user by a value of the given identifier type.
     * @param value identifier value
     * @param type identifier type
     * @return User
     */
    User findUser(String value, String type);

    /**
     * Find user from Email.
     * @param email email
     * @return User
     */
    User findUserByEmail(String email);

    /**
     * Find group from name.
     * @param name group name
     * @return UserGroup
     */
    UserGroup findGroup(String name) throws ToroException;

    /**
     * Save user/group.
     * @param model UserModel
     */
    void save(UserModel model) throws ToroException;

    /**
     * Add user to group.
     * @param user     username
     * @param group name
     */
    void addUserToGroup(String user, String group) throws ToroException;

    /**
     * Remove a user from group.
     * @param user     username
     * @param group name
     */
    void removeUserFromGroup(String user, String group) throws ToroException;

    /**
     * Delete user.
     * @param user name.
     */
    void deleteUser(String user) throws ToroException;

    /**
     * Delete group.
     * @param group name
     */
    void deleteGroup(String group) throws ToroException;

    /**
     * Retrieve users list.
     * @return List of users
     */
    List<User> findUsers() throws ToroException;

    /**
     * Retrieve list of users filtered based on a field and value index match
     * @param field The field to search upon
     * @param value The search value
     * @return The matching users
     */
    List<User> findUsers(String field, String value);

    /**
     * Retrieve list of users filtered based on the provided predicate
     * @param filter The filter to apply on the user list
     * @return The filtered list of users
     */
    List<User> findUsers(Predicate<User> filter) throws ToroException;

    /**
     * Retrieve list of groups
     * @return List&lt;UserGroup&gt;
     */
    List<UserGroup> findGroups() throws ToroException;

    /**
     * Retrieve a list of groups that have names that match the provided list
     * @param groupNames The group names to match
     * @return The list of applicable groups
     */
    List<UserGroup> findGroupsByNames(List<String> groupNames);

    /**
     * Retrieve an OAuth2AccessToken for a user
     * @param user The associated user
     * @return The first matching {@link OAuth2AccessToken}
     * @throws ToroException An error occured while retrieving or generating the token
     */
    OAuth2AccessToken findOAuth2AccessTokenByUser(User user) throws ToroException;

    /**
     * Generate a new {@link OAuth2AccessToken}
     * @param user the user for which the token is generated
     * @return The generated {@link OAuth2AccessToken}
     * @throws ToroException Thrown when unable to generate token
     */
    OAuth2AccessToken generateToken(User user) throws ToroException;
}
