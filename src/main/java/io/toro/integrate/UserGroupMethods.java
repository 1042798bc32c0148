package io.toro.integrate;

import groovy.lang.Closure;

import io.toro.gloop.annotation.GloopComment;
import io.toro.gloop.annotation.GloopObjectParameter;
import io.toro.gloop.annotation.GloopParameter;
import io.toro.gloop.object.property.GloopModel;
import io.toro.gloop.object.property.GloopObject;
import io.toro.integrate.core.exception.ToroException;
import io.toro.integrate.core.permissions.model.User;
import io.toro.integrate.core.permissions.model.UserGroup;
import io.toro.integrate.core.permissions.service.PermissionManager;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * To store users and perform searches
 */
public final class UserGroupMethods {

  /**
   * Set only by the Spring-managed constructor. Every static method below needs that bean to exist
   * first.
   */
  private static PermissionManager permissionManager;
  /**
   * Gloop docs for the output models. They are parsed on each call, so every returned model is a
   * new object.
   */
  private static final String USER  = "user{\n" +
          "  user#io.toro.integrate.user.User{\n" +
          "  }\n" +
          "}";
  private static final String USERS  = "users{\n" +
          "  users#io.toro.integrate.user.User[]{\n" +
          "  }\n" +
          "}";
  private static final String TOKEN  = "token{\n" +
          "  token#io.toro.integrate.user.OAuth2Token{\n" +
          "  }\n" +
          "}";

  /**
   * The constructor writes the static field, so the most recently constructed instance's manager
   * is the one all callers use.
   */
  @Autowired
  UserGroupMethods(PermissionManager manager) {
    permissionManager  = manager;
  }

  /**
   * Finds a user by name
   * @param username the name of the user
   * @return a matching user
   */
  @GloopObjectParameter(USER)
  public static GloopModel findUser(final @GloopParameter(allowNull = false) String username) throws ToroException{
    // The result is wrapped in a model whose single property is "user". Callers read the found
    // user from that property.
    GloopModel outputModel= (GloopModel) (GloopObject.fromGloopDoc(USER));
    GloopModel userModel = (GloopModel) outputModel.get("user");
    userModel.setValue(permissionManager.findUser(username));
    return outputModel;
  }

  /**
   * Finds a user by name and password
   * @return A matching user
   */
  @GloopObjectParameter(USER)
  public static GloopModel findUser(final @GloopParameter(allowNull = false) String username, final @GloopParameter(allowNull = false) String password) {
    GloopModel outputModel= (GloopModel) (GloopObject.fromGloopDoc(USER));
    GloopModel userModel = (GloopModel) outputModel.get("user");
    userModel.setValue(permissionManager.findUser(username, password));
    return outputModel;
  }

  /**
   * Finds a user by email address
   * @param emailAddress  the email address to match
   * @return a matching user
   */
  @GloopObjectParameter(USER)
  public static GloopModel findUserByEmail(final @GloopParameter(allowNull = false) String emailAddress){
    GloopModel outputModel= (GloopModel) (GloopObject.fromGloopDoc(USER));
    GloopModel userModel = (GloopModel) outputModel.get("user");
    userModel.setValue(permissionManager.findUserByEmail(emailAddress));
    return outputModel;
  }

  /**
   * Determines if a group exists given a name
   * @param name the name of the group
   * @return {@code true} the group exists, {@code false} otherwise
   */
  public static boolean groupExists(final @GloopParameter(allowNull = false) String name) throws ToroException{
    // A group exists exactly when findGroup returns non-null.
    return permissionManager.findGroup(name) != null;
  }

  /**
   * Given a list of group names, it will test if the group's exist, return only the groups that exist
   * @param groupNames the group names to check
   * @return a list of group names that were found
   */
  @GloopComment("Returns a list of group names that were found")
  public static List<String> groupsExist(final @GloopParameter(allowNull = false) List<String> groupNames) throws ToroException{
    // Input order and duplicates are kept. Each name costs one findGroup lookup.
    List<String> foundGroups = new ArrayList<String>();
    for (String groupName:groupNames ){
      if(groupExists(groupName)){
        foundGroups.add(groupName);
      }
    }
    return foundGroups;
  }

  /**
   * Saves a user given a user model
   * @param user the user details
   */
  public static void saveUser(final @GloopParameter(allowNull = false) @GloopObjectParameter("user#io.toro.integrate.user.User{\n}") GloopModel user) throws ToroException {
    permissionManager.save(user.getValue(User.class));
  }

  /**
   * The closure needs to be a groovy expression that starts with { and ends with }. It will have one argument called 'it'
   * that is a io.toro.integrate.core.permissions.model.User object.
   *
   * The closure should return a boolean telling the method whether to include the user in the result or not
   */
  @GloopObjectParameter(USERS)
  @GloopComment("The closure needs to be a groovy expression that starts with { and ends with }. It will have one argument called 'it'" +
          " that is a io.toro.integrate.core.permissions.model.User object. The closure should return a boolean telling the method whether to include the user in the result or not")
  public static GloopModel findUsers(final Closure predicateClosure) throws ToroException{
    // Adapts the Groovy closure to a Java Predicate. Groovy truthiness is not applied: any
    // non-Boolean result, including null, throws and aborts the whole search.
    Predicate<User> userPredicate = new Predicate<User>() {
      @Override
      public boolean test(User user){
        Object o = predicateClosure.call(user);
        if(o instanceof Boolean){
          return (boolean) o;
        } else{
            if(o != null){
              throw new RuntimeException("User predicate closure must return a boolean. This invocation returned a class of type" +
                      o.getClass().getName() + " with a toString() value of " + o.toString());
            }
            throw new RuntimeException("User predicate closure must return a boolean. This invocation returned null");
        }
      }
    };
    GloopModel outputModel= (GloopModel) (GloopObject.fromGloopDoc(USERS));
    GloopModel userModel = (GloopModel) outputModel.get("users");
    userModel.setValue(permissionManager.findUsers(userPredicate));
    return outputModel;
  }

  /**
   * Returns list of groups names
   * @return list of groups
   */
  public static List<String> findGroups() throws ToroException{
    // Only names are returned, in the order findGroups yields them.
    List<String> userGroups = new ArrayList<>();
    List<UserGroup> groups = permissionManager.findGroups();
    for(UserGroup userGroup:groups){
      userGroups.add(userGroup.getName());
    }
    return userGroups;
  }

  /**
   * Saves a group with the given name
   * @param groupName the group name
   */
  public static void saveGroup(final @GloopParameter(allowNull = false) String groupName) throws ToroException{
    // A new group object is built from the name alone and passed to save.
    permissionManager.save(new UserGroup(groupName));
  }

  public static void addUserToGroup(final @GloopParameter(allowNull = false) String username, final @GloopParameter(allowNull = false) String groupname) throws ToroException{
    permissionManager.addUserToGroup(username, groupname);
  }

  public static void removeUserFromGroup(final @GloopParameter(allowNull = false) String username, final @GloopParameter(allowNull = false) String groupname) throws ToroException{
    permissionManager.removeUserFromGroup(username, groupname);
  }

  /**
   * Deletes a user with the given user id
   * @param id the user id
   */
  public static void deleteUser(final @GloopParameter(allowNull = false) String id) throws ToroException {
    permissionManager.deleteUser(id);
  }

  /**
   * Deletes a group with the given group id
   * @param id the group id
   */
  public static void deleteGroup(final @GloopParameter(allowNull = false) String id) throws ToroException {
    permissionManager.deleteGroup(id);
  }

  /**
   * Finds an access token by username
   * @param userName the user's name
   * @return the access token that matches
   */
  @GloopObjectParameter(TOKEN)
  public static GloopModel findOAuth2AccessTokenByUserId(String userName) throws ToroException{
    GloopModel outputModel= (GloopModel) (GloopObject.fromGloopDoc(TOKEN));
    GloopModel token = (GloopModel) outputModel.get("token");
    // The User is built from the name only, without a lookup. This differs from generateToken,
    // which first resolves the user by name.
    token.setValue(permissionManager.findOAuth2AccessTokenByUser(new User(userName)));
    return outputModel;
  }

  /**
   * Generate an access token
   * @param userName the user name
   * @return an access token for the given user
   */
  @GloopObjectParameter(TOKEN)
  public static GloopModel generateToken(String userName) throws ToroException{
    GloopModel outputModel= (GloopModel) (GloopObject.fromGloopDoc(TOKEN));
    GloopModel token = (GloopModel) outputModel.get("token");
    // The user is looked up by name before a token is generated for it.
    token.setValue(permissionManager.generateToken(permissionManager.findUser(userName)));
    return outputModel;
  }

}
