/*
 * Reports which package components failed to initialize and why. It builds its whole message once,
 * in the constructor, from the components passed in.
 */
package io.toro.integrate.core.exception.esbpackage;

import io.toro.integrate.core.esbpackage.model.PackageComponent;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ArrayUtils;

public class PackageInitializationException extends IntegratePackageException {
    /**
     * A set, so a component passed twice is reported once. Listing order follows HashSet
     * iteration, not argument order.
     */
    private final Set<PackageComponent> packageComponents = new HashSet<>();
    private String message = null;

    public PackageInitializationException(PackageComponent...packageComponents) {
        // A null or empty varargs array skips the formatting and leaves message null for the
        // fallback below.
        if (ArrayUtils.isNotEmpty(packageComponents)) {
            this.packageComponents.addAll(Arrays.asList(packageComponents));
            // Types and error messages come from two passes over the same unmodified set, so their
            // positions line up. For example, one component of type T whose error says "boom"
            // yields "...components [T] ... exceptions [boom]".
            String types = this.packageComponents.stream().map(component -> component.getComponentType().toString()).collect(Collectors.joining(","));
            String exceptionsString = this.packageComponents.stream().map(com -> {
                return com != null ? com.getError().getMessage() : "Exception encountered";
            }).collect(Collectors.joining(","));
            message = String.format("Integrate Package components [%s] has failed to initialized due to exceptions [%s]",types,exceptionsString);
        }

        // Guarantees that getMessage never returns null when no components are given.
        if (message == null){
            message= "Integrate Package components has failed to initialized due to exceptions";
        }
    }

    @Override
    public String getMessage() {
        // Returns this class's own field instead of the superclass message, so the text passed to
        // the implicit super() is never shown.
        return message;
    }

}
