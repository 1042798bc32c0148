/*
 * Pairs a package part, either the classloader or the Spring context, with the Throwable raised
 * while setting it up, if any. A null error means the part initialized. Equality and hashing use
 * only the component type, so a failed entry and a successful entry of the same type are equal.
 * equals also accepts a bare PackageComponentType and compares it against this component's type.
 */
package io.toro.integrate.core.esbpackage.model;

import java.util.Objects;

import org.apache.commons.lang3.exception.ExceptionUtils;

public final class PackageComponent {
    public enum PackageComponentType {
        CLASSLOADER("classloader"),
        SPRING_CONTEXT("spring context");

        private String name;
        PackageComponentType(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }


    private final PackageComponentType componentType;
    private final Throwable error;

    public PackageComponent(PackageComponentType componentType, Throwable error) {
        this.componentType = componentType;
        this.error = error;
    }

    /**
     * With no error, isInitialized returns true.
     */
    public PackageComponent(PackageComponentType componentType) {
        this.componentType = componentType;
        this.error = null;
    }

    public PackageComponentType getComponentType() {
        return componentType;
    }

    public boolean isInitialized(){
        return error == null;
    }

    public Throwable getError() {
        return error;
    }

    @Override
    public boolean equals(Object obj) {
        if(obj == this) return true;
        if (obj instanceof PackageComponent) {
            PackageComponent component = (PackageComponent) obj;
            // The error is ignored here, matching hashCode.
            return componentType.equals(component.componentType);
        }
        if (obj instanceof PackageComponentType) {
            PackageComponentType componentType = (PackageComponentType) obj;
            return this.componentType.equals(componentType);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return Objects.hash(componentType);
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("PackageComponent ");
        sb.append("[");
        sb.append("componentType=");
        sb.append(this.componentType);
        if(error != null) {
            sb.append(", error=");
            // The full stack trace is appended only when an error was recorded; otherwise just the
            // type is printed.
            sb.append(ExceptionUtils.getStackTrace(error));
        }
        sb.append("]");
        return sb.toString();
    }
}
