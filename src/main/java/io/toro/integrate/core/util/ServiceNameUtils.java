/*
 * Builds and parses service names shaped "type:group/service", where the "type:" prefix and the
 * "/service" part are optional. The builders join these parts, and splitServiceName takes them
 * apart again, filling in the class type and "main" where parts are absent.
 */
package io.toro.integrate.core.util;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import io.toro.integrate.core.invocation.ServiceGroup;
import io.toro.integrate.core.service.ServiceGroupMeta;

public final class ServiceNameUtils {

    /**
     * Type used by splitServiceName when a name has no colon.
     */
    private static final String defaultPrefix = ServiceGroup.Type.CLASS.getType();

    public static String classServiceGroup(String className) {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(className), "Service group name must not be empty");
        // "Foo" becomes the class type, a colon, then "Foo".
        return String.format("%s:%s", ServiceGroup.Type.CLASS.getType(), className);
    }

    /** DON'T USE THIS, MOVE TO ServiceGroupMeta*/
    @Deprecated
    public static String serviceGroup(String type, String serviceName) {
        return serviceGroup(ServiceGroup.Type.of(type).get(), serviceName);
    }

    /** DON'T USE THIS, MOVE TO ServiceGroupMeta*/
    @Deprecated
    public static String serviceGroup(String type, String serviceGroupName, String serviceName) {
        return serviceGroup(ServiceGroup.Type.of(type).get(), serviceGroupName, serviceName);
    }

    /** DON'T USE THIS, MOVE TO ServiceGroupMeta*/
    @Deprecated
    public static String serviceGroup(ServiceGroup.Type type, String serviceName) {
        try {
            // If ServiceGroupMeta rejects the pair, the name is joined by hand as
            // "type:serviceName", or as the bare name when the type string is empty.
            return new ServiceGroupMeta(type, serviceName).toString();

        } catch(IllegalArgumentException e) {
            StringBuilder sb = new StringBuilder();
            if(!Strings.isNullOrEmpty(type.getType())) {
                sb.append(type.getType());
                sb.append(":");
            }
            sb.append(serviceName);
            return sb.toString();
        }
    }

    public static String serviceGroup(ServiceGroup.Type type, String serviceGroupName, String serviceName) {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(serviceGroupName), "Service group name must not be empty");
        StringBuilder sb = new StringBuilder();
        // An empty type string drops both the prefix and its colon.
        if(!Strings.isNullOrEmpty(type.getType())) {
            sb.append(type.getType());
            sb.append(":");
        }
        sb.append(serviceGroupName);
        // Type "t", group "orders" and service "create" give "t:orders/create"; an empty service
        // gives "t:orders".
        if(!Strings.isNullOrEmpty(serviceName)) {
            sb.append("/");
            sb.append(serviceName);
        }
        return sb.toString();
    }

    /**
     * @param serviceName
     * @return   0 : type; 1 : serviceGroupName; 2 : serviceName
     */
    public static String[] splitServiceName(String serviceName) {
        String[] names = new String[3];
        names[0] = defaultPrefix;
        names[1] = serviceName;
        if(serviceName.contains(":")) {
            // Splits at the first colon, so later colons stay in the group part.
            names[0] = serviceName.substring(0, serviceName.indexOf(":"));
            names[1] = serviceName.substring(names[0].length() + 1);
        }

        // "t:orders/create" yields ["t", "orders", "create"]; for "a/b/c" the group is "a" and the
        // service "b/c".
        if(names[1].contains("/")) {
            String service = names[1].substring(0, names[1].indexOf("/"));
            names[2] = names[1].substring(service.length() + 1);
            names[1] = service;
        }

        // Default method name if method name is not present
        if(names[2] == null) {
            // A name with no slash, e.g. "orders", yields [class type, "orders", "main"].
            names[2] = "main";
        }

        return names;
    }
}
