// Stand-in for the maker's data-model module (io.toro.gloop), which is not in this repository:
// describes a service's input or output for the service catalogue, read by nothing in this program.
package io.toro.gloop.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.PARAMETER})
public @interface GloopParameter {

    String value() default "";

    String name() default "";

    boolean allowNull() default true;

    String defaultValue() default "";

    String[] choices() default {};

    boolean allowOtherValues() default false;

    boolean allowExtraProperties() default false;
}
