/*
 * Describes a service group by its kind; each kind is named by the prefix used in qualified
 * service names.
 */
package io.toro.integrate.core.invocation;

import java.util.Arrays;
import java.util.Optional;

/**
 * A group of services of one type, such as the public methods of a class or a Groovy script;
 * {@link io.toro.integrate.core.service.ServiceGroup} is its implementation.
 */
public interface ServiceGroup {

    /** The kinds of service groups, by the prefix of their qualified names. */
    enum Type {
        /**
         * CLASS uses the prefix java.
         */
        CLASS("java"), BEAN("bean"), GROOVY("groovy"), GLOOP("gloop"), FLUX("flux"), JAVASCRIPT("javascript");

        private final String type;

        Type(String type) {
            this.type = type;
        }

        public String getType() {
            return type;
        }

        /** @return the type of the given prefix, or empty when there is none. */
        public static Optional<Type> of(String type) {
            // Matching is exact and case-sensitive: "groovy" gives GROOVY, while "Groovy" or null
            // gives empty.
            return Arrays.stream(values()).filter(value -> value.type.equals(type)).findFirst();
        }
    }

    Type getType();
}
