/*
 * Stores and checks access lists for service groups. A security file holds one "key#entry" line
 * per permission, where the key is "users" or "groups"; save writes it, get reads it back into a
 * map of lists, and the resolve methods choose where the file sits beside a class or source file.
 * The allows overloads decide access from such a map. A null map, or one whose lists are all
 * empty, lets anyone in; otherwise a listed user or group must match. The Method overload also
 * applies @Secured roles and two bypass authorities, and checkPermissions applies the map to an
 * endpoint's runAs user.
 */
package io.toro.integrate.core.util;

import io.toro.integrate.StringMethods;
import io.toro.integrate.context.BeanSupplier;
import io.toro.integrate.core.esbpackage.manager.PackageManager;
import io.toro.integrate.core.esbpackage.model.ESBPackage;
import io.toro.integrate.core.esbpackage.model.Endpoint;
import io.toro.integrate.core.exception.ToroException;
import io.toro.integrate.core.exception.UserUnauthorizedException;
import io.toro.integrate.core.invoker.ServiceInvoker;
import io.toro.integrate.core.permissions.model.User;
import io.toro.integrate.core.permissions.service.PermissionManager;
import io.toro.integrate.core.security.ESBAuthorityType;
import io.toro.integrate.core.security.ESBGrantedAuthority;
import io.toro.integrate.core.service.Service;
import io.toro.integrate.core.service.ServiceGroup;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Method;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.springframework.security.access.ConfigAttribute;
import org.springframework.security.access.annotation.Secured;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;

public class ServiceGroupUtils {

    private static final ESBLogger logger = new ESBLogger(ServiceGroupUtils.class);

    public static final String SECURITY_KEY_USER = "users";
    public static final String SECURITY_KEY_GROUP = "groups";
    /**
     * Separates the key from the entry on each line; save writes it and get splits on it, so both
     * must agree.
     */
    private static final String SECURITY_FILE_SEPERATOR = "#";
    /**
     * Filled with a base name and an extension, e.g. "Foo" and "class" give "Foo.class.security".
     */
    private static final String SECURITY_FILE_NAME = "%s.%s.security";

    private static final Supplier<PermissionManager> PERMISSION_MANAGER = BeanSupplier.memoized(PermissionManager.class);

    /**
     * Persist permissions to file
     *
     * @param securityFile  Permission file name
     * @param permissions   Map of permissions, keyed by annotation type
     */
    public static void save(Path securityFile, Map<String, List<String>> permissions)
            throws IOException {
        // TRUNCATE_EXISTING makes each save replace the whole list instead of appending to the old
        // one. get reads with the same default charset.
        try (BufferedWriter writer = Files.newBufferedWriter(securityFile, Charset.defaultCharset(),
                StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING)) {

            for(Map.Entry<String, List<String>> permission : permissions.entrySet()) {
                for(String item : permission.getValue()) {
                    // An entry "admin" under key "users" is written as "users#admin".
                    writer.write(String.format("%s%s%s", permission.getKey(), SECURITY_FILE_SEPERATOR, item));
                    writer.newLine();
                }
            }

        } catch(IOException ex) {
            throw ex;
        }
    }

    /**
     * Delete security file if exists
     *
     * @param securityFile      Permission file name
     */
    public static void delete(Path securityFile)
            throws IOException {
        // A missing file is not an error, so deleting twice is harmless.
        Files.deleteIfExists(securityFile);
    }

    /**
     * Get the permissions from the given file
     *
     * @param securityFile      Permission file name
     */
    public static Map<String, List<String>> get(Path securityFile) {
        // A null path or a missing file gives an empty map, which allowsAll treats as open to
        // everyone.
        if(securityFile == null || !Files.exists(securityFile)) {
            return Collections.emptyMap();
        }

        final Map<String, List<String>> permissions = new HashMap<>(2);

        try (BufferedReader reader = Files.newBufferedReader(securityFile, Charset.defaultCharset())) {

            String line;
            while((line = reader.readLine()) != null) {
                // pair[0] is the key and pair[1] is the entry, matching the layout written by
                // save.
                String[] pair = line.split(SECURITY_FILE_SEPERATOR);
                // Entries are grouped under their key in file order, and duplicate lines stay
                // duplicated.
                if(!permissions.containsKey(pair[0])) {
                    permissions.put(pair[0], new ArrayList<>(2));
                }
                permissions.get(pair[0]).add(pair[1]);
            }

        } catch(IOException e) {
            // An unreadable file fails the check instead of reading as an empty, unrestricted one.
            throw new UncheckedIOException("Unable to read the permissions in " + securityFile, e);
        }

        return permissions;
    }

    public static Path resolveSecurityFile(Class clazz) {
        // For class a.b.Foo this gives <class dir>/Foo.class.security.
        return ServiceGroupUtils.resolveClassDir(clazz).resolve(String.format(SECURITY_FILE_NAME, clazz.getSimpleName(), "class"));
    }

    public static Path resolveSecurityFile(Path filePath) {
        String fileName = FilenameUtils.removeExtension(filePath.getFileName().toString());
        // The file sits beside the source as <name>.<extension>.security, built from the file name
        // without its extension plus that extension.
        return filePath.resolveSibling(String.format(SECURITY_FILE_NAME, fileName, FilenameUtils.getExtension(filePath.getFileName().toString())));
    }

    public static Path resolveClassDir(Class clazz) {
        Path clazzFile = null;
        try {
            // The code source location is the classes root or archive that the class was loaded
            // from.
            clazzFile = new File(clazz.getProtectionDomain().getCodeSource().getLocation().toURI()).toPath();
        } catch (URISyntaxException e) {
            // The checked URISyntaxException is turned into an unchecked error, so callers need no
            // handling.
            throw new AssertionError("Class dir couldn't be resolved");
        }
        String clazzName = clazz.getCanonicalName();
        if(clazzName.contains(".")) {
            // With root /app/classes and a.b.Foo, this resolves /app/classes/a/b/Foo and returns
            // its parent /app/classes/a/b; a class in the default package lives in the root
            // itself.
            return clazzFile.resolve(clazz.getCanonicalName().replace(".", File.separator)).getParent();
        }

        return clazzFile;
    }

    /**
     * Is invocation allowed for all users (i.e. anonymous invocation possible)?
     *
     * @param permissions   Permission map,
     * keyed by file-name, class-name, annotation-name, etc.
     * and the value contains all the users/groups in that annotation
     */
    public static boolean allowsAll(Map<String, List<String>> permissions) {
        // No map or no keys means there are no restrictions.
        if(permissions == null || permissions.keySet().isEmpty()) {
            return true;
        }
        for(Map.Entry<String, List<String>> permission : permissions.entrySet()) {
            // One non-empty list is enough to restrict; {"users": []} still counts as open.
            if(permission.getValue() != null && !permission.getValue().isEmpty()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Is invocation allowed for a user or any of its groups?
     *
     * @param permissions   Permission map,
     * keyed by file-name, class-name, annotation-name, etc.
     * and the value contains all the users/groups in that annotation
     * @param userModel     User requesting the permissions
     */
    @Deprecated
    public static boolean allows(Map<String, List<String>> permissions, User userModel) {
        if(allowsAll(permissions)) {
            return true;
        }

        String key = (userModel != null) ? SECURITY_KEY_USER : SECURITY_KEY_GROUP;

        // Check user
        if(userModel != null) {
            // Matches the user's id against the "users" list.
            if(permissions.containsKey(key) && permissions.get(key).contains(userModel.getId())) {
                return true;
            }

            // Check group
            if(permissions.containsKey(SECURITY_KEY_GROUP)) {
                // Falls back to group membership, checking each group listed under "groups".
                User u = userModel;
                for(String group : permissions.get(SECURITY_KEY_GROUP)) {
                    if(u.isInGroup(group)) {
                        return true;
                    }
                }
            }
        }
        // A null user is refused whenever the map restricts anything.
        return false;
    }

    public static boolean allows(Map<String, List<String>> permissions) {
        Authentication auth = null;

        // Uses the Authentication bound to the current thread, which may be null, and the overload
        // below refuses it.
        SecurityContext securityContext = SecurityContextHolder.getContext();
        if (securityContext != null) {
            auth = securityContext.getAuthentication();
        }
        return allows(permissions, auth);
    }

    /**
     * Check Authentication object, if it exists within permissions list
     */
    public static boolean allows(Map<String, List<String>> permissions, Authentication authentication) {
        if(allowsAll(permissions)) {
            return true;
        }

        if(authentication != null && authentication.isAuthenticated()) {
            boolean allowed = false;

            String name = authentication.getName();
            List<String> groups = permissions.get(SECURITY_KEY_USER);
            // The authentication name, not an id, is compared with the "users" entries.
            allowed = groups != null && groups.contains(name);
            if(!allowed) {
                Collection<? extends GrantedAuthority> authorities =authentication.getAuthorities(); 
                groups = permissions.get(SECURITY_KEY_GROUP);
                if(groups != null) {
                    for(GrantedAuthority authority : authorities) {
                        // Authority strings must equal a group entry exactly, case included.
                        if(groups.contains(authority.getAuthority())) {
                            allowed = true;
                            break;
                        }
                    }
                    
                }
            }
            return allowed;
        }
        // A restricted map refuses a missing or unauthenticated caller.
        return false;
    }

    public static boolean allows(Map<String, List<String>> permissions, Method method) {
        final Secured s = method.getAnnotation(Secured.class);
        final String[] roles = (s != null) ? s.value() : new String[0];
        // @Secured with an empty value counts as not secured.
        final boolean securedAtMethodLevel = roles.length != 0;

        // Only when both the file and the method are unrestricted can an unauthenticated caller
        // pass.
        if(allowsAll(permissions) && !securedAtMethodLevel) {
            return true;
        }

        final SecurityContext securityContext = SecurityContextHolder.getContext();
        if (securityContext == null || securityContext.getAuthentication() == null || !securityContext.getAuthentication().isAuthenticated()) {
            // no security context / user is not authenticated
            return false;
        }

        final Authentication authentication = securityContext.getAuthentication();

        final Collection<? extends GrantedAuthority> authorities = authentication.getAuthorities();
        // Either of these authorities bypasses both the role checks and the file checks.
        if(authorities.contains(ESBAuthorityType.ECC) || authorities.contains(ESBAuthorityType.ESB)) {
            // has access to everything
            return true;
        }

        // @Secured role matching
        for(String role : roles) {
            for(GrantedAuthority authority : authorities) {
                // Role names match case-insensitively, unlike the exact group match in the file
                // check.
                if(authority.getAuthority().equalsIgnoreCase(role)) {
                    // has explicit access to @Secured role
                    return true;
                }
            }
        }

        // Method roles take precedence: when @Secured names roles, the file permissions are never
        // consulted.
        if(securedAtMethodLevel) {
            // has no access to @Secured roles explicitly hence not allowed
            return false;

        } else {
            // check permissions
            return allows(permissions, authentication);
        }
    }

    public static Collection<ConfigAttribute> getConfigAttributes(Path securityFile) {
        List<ConfigAttribute> configAttributes = new ArrayList<>();
        // Keys other than "users" and "groups" are ignored.
        for(Map.Entry<String, List<String>> entry : get(securityFile).entrySet()) {
            if(SECURITY_KEY_USER.equals(entry.getKey())) {
                // Users become ESB_USER authorities and groups (line below) ESB_GROUP ones, each
                // carrying the name read from the file.
                configAttributes.addAll(entry.getValue().stream().map(
                        user -> new ESBGrantedAuthority(user, ESBGrantedAuthority.RoleType.ESB_USER)).collect(Collectors.toList()));
            } else if(SECURITY_KEY_GROUP.equals(entry.getKey())) {
                configAttributes.addAll(entry.getValue().stream().map(
                        user -> new ESBGrantedAuthority(user, ESBGrantedAuthority.RoleType.ESB_GROUP)).collect(Collectors.toList()));
            }
        }
        return configAttributes;
    }

    /**
     * Check permissions for a ServiceGroup & Endpoint
     * throws an exception if he user is unauthorized to execute this endpoint
     * @param endpoint      Representation of an endpoint
     */
    public static void checkPermissions(Endpoint endpoint) throws ToroException {
        ServiceGroup serviceGroup = endpoint.getServiceGroup();
        // An endpoint with no service group cannot be checked and is rejected.
        if(serviceGroup == null) {
            throw new ToroException(String.format("Service group for this endpoint '%s' cannot be null.", endpoint.getName()));
        }

        Map<String, List<String>> permissions = serviceGroup.getPermissions();
        String runAs = endpoint.getProperty("runAs");
        // Without a runAs user only a fully open group may be invoked.
        if(StringMethods.isEmpty(runAs) && !allowsAll(permissions)) {
            throw new UserUnauthorizedException(String.format("Endpoint '%s' does not allow anonymous invocation.", endpoint.getName()));
        }

        PermissionManager permissionManager = PERMISSION_MANAGER.get();
        // If the lookup yields null, the check below fails on any restricted map.
        User user = StringMethods.isEmpty(runAs) ? null : permissionManager.findUser(runAs);
        // An open map passes here even when runAs names a user.
        if(!ServiceGroupUtils.allows(permissions, user)) {
            throw new UserUnauthorizedException(
                    String.format("User '%s' is unauthorized to invoke '%s' for endpoint '%s'.",
                            runAs, serviceGroup.getGroupName(), endpoint.getName()));
        }
    }

    public static ServiceGroup resolveServiceGroup(PackageManager packageManager, ServiceInvoker serviceInvoker,
                                                   HttpServletRequest request) {
        ServiceGroup serviceGroup = null;

        // Requests without service metadata yield a null group.
        Optional<Service.Meta> service = Service.Meta.of(request);
        if (service.isPresent()) {
            Service.Meta serviceMeta = service.get();
            try {
                ESBPackage esbPackage = packageManager.getPackage(serviceMeta.getPackageName());
                if (esbPackage != null) {
                    serviceGroup = serviceInvoker.getServiceGroup(esbPackage, serviceMeta.getServiceGroup());
                }
            } catch (ToroException e) {
                // we're swallowing this, as this is just informative access check
                // in case of an error, we skip additional rights checking and let security decide whether
                // or not a user is permitted to run a particular endpoint
            }
        }

        // Null when there was no metadata, the package was missing or the lookup threw.
        return serviceGroup;
    }
}
