package io.toro.integrate.core.service;

import com.google.common.base.Preconditions;

import io.toro.integrate.context.BeanSupplier;
import io.toro.integrate.core.esbpackage.model.ESBPackage;
import io.toro.integrate.core.exception.ToroException;
import io.toro.integrate.core.exception.ToroRuntimeException;
import io.toro.integrate.core.invocation.AccessControl;
import io.toro.integrate.core.permissions.model.User;
import io.toro.integrate.core.permissions.model.UserGroup;
import io.toro.integrate.core.permissions.service.PermissionManager;
import io.toro.integrate.core.util.ESBLogger;
import io.toro.integrate.core.util.ServiceGroupUtils;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

/**
 * A set of related {@link Service}s. A {@link ServiceGroup} can be one or more
 * {@link Service}. For instance:
 * <ul> <li>For Java: It can be a java class with a list of java methods</li> <li>For
 * scripts: It can be a script with methods</li> </ul>
 *
 */
public abstract class ServiceGroup implements io.toro.integrate.core.invocation.ServiceGroup {

  protected final ESBLogger logger = new ESBLogger(this.getClass());
  /**
   * Static, so every service group shares one supplier instead of resolving PermissionManager per
   * instance.
   */
  private static Supplier<PermissionManager> permissionManager =
      BeanSupplier.memoized(PermissionManager.class);
  protected final ServiceGroupMeta serviceGroupMeta;
  private final ESBPackage esbPackage;
  private List<Service> services;

  protected ServiceGroup(final io.toro.integrate.core.invocation.ServiceGroup.Type type,
      final String groupName, final ESBPackage esbPackage) {
    Preconditions.checkNotNull(esbPackage, "Integrate Package must not be null");
    serviceGroupMeta = new ServiceGroupMeta(type, groupName);
    this.esbPackage = esbPackage;
  }

  /**
   * The {@link ESBPackage} this belongs to
   */
  @Deprecated
  ESBPackage getEsbPackage() {
    return esbPackage;
  }

  /**
   * Gets the unique name for this group.
   */
  public final String getGroupName() {
    return getServiceGroupMeta().getName();
  }

  public final String qualifiedName() {
    return getServiceGroupMeta().toString();
  }

  /**
   * Gets the Service
   */
  public Service getService(final String name) {
    // A null name returns null without populating the services. When several services share a
    // name, the first one in the list wins.
    if (name != null) {
      for (final Service s : getServices()) {
        if (name.equals(s.getServiceName())) {
          return s;
        }
      }
    }
    return null;
  }

  /**
   * Gets an unmodifiable {@link List} of {@link Service}s
   */
  public final List<Service> getServices() {
    // Populated once and cached. The unmodifiable wrapper stops callers from changing the cached
    // list.
    if (services == null) {
      services = Collections.unmodifiableList(populateServices());
    }
    return services;
  }

  public final Map<String, List<String>> getPermissions() {
    return ServiceGroupUtils.get(getSecurityFilePath());
  }

  @Deprecated
  public final boolean canExecute(final User userModel) {
    return ServiceGroupUtils.allows(getPermissions(), userModel);
  }

  /**
   * The type of this service group
   *
   * @return the {@link io.toro.integrate.core.invocation.ServiceGroup} of this
   * {@link ServiceGroup}
   */
  public final io.toro.integrate.core.invocation.ServiceGroup.Type getType() {
    return serviceGroupMeta.getServiceGroupType();
  }

  /**
   * Gets the meta information for this service group
   */
  public final ServiceGroupMeta getServiceGroupMeta() {
    return serviceGroupMeta;
  }

  /**
   * Gets the object that is the implementation object for this service group
   */
  public abstract Object getServiceObject();

  protected abstract List<Service> populateServices();

  public abstract Path getSecurityFilePath();

  /**
   * Groups without a security file return before accessControl is checked. A null accessControl is
   * rejected only when a file path exists.
   */
  public final void savePermissions(final AccessControl accessControl) {

    final Path securityFile = getSecurityFilePath();
    if (securityFile == null) {
      logger.trace("Security file not supported for service group");
      return;
    }
    Preconditions.checkNotNull(accessControl, "AccessControll is null");

    final List<String> validUsers = new ArrayList<>();
    // Unknown names are logged and dropped rather than failing the save. Found entries are stored
    // under the name the permission manager returns.
    for (final String user : accessControl.users()) {
      try {
        final User foundUser = permissionManager.get().findUser(user);
        if (foundUser != null) {
          validUsers.add(foundUser.getUsername());
        }
      } catch (ToroException e) {
        logger.warn("User with username '" + user + "' is not found.");
      }
    }
    final List<String> validGroups = new ArrayList<>();
    for (final String group : accessControl.groups()) {
      try {
        final UserGroup foundGroup = permissionManager.get().findGroup(group);
        if (foundGroup != null) {
          validGroups.add(foundGroup.getName());
        }
      } catch (ToroException e) {
        logger.warn("UserGroup with name '" + group + "' is not found.");
      }
    }

    // Only names that passed validation are written.
    final Map<String, List<String>> permissions = new HashMap<>();
    permissions.put("groups", validGroups);
    permissions.put("users", validUsers);

    try {
      // When the validated lists allow everyone, the security file is deleted instead of being
      // written.
      if (ServiceGroupUtils.allowsAll(permissions)) {
        ServiceGroupUtils.delete(securityFile);
      } else {
        ServiceGroupUtils.save(securityFile, permissions);
      }
    } catch (final IOException ex) {
      // The I/O failure is rethrown as an unchecked ToroRuntimeException naming the group.
      throw new ToroRuntimeException(
          "Unable to persist security for ServiceGroup [" + serviceGroupMeta.toString() + "]");
    }

  }

}
