// Stand-in for the maker's data-model module (io.toro.gloop), which is not in this repository:
// service-catalogue metadata, read by nothing in this program.
package io.toro.gloop.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.PARAMETER})
public @interface GloopObjectParameter {

    String value();
}
