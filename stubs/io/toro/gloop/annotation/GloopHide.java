// Stand-in for the maker's data-model module (io.toro.gloop), which is not in this repository:
// marks a method that the service catalogue leaves out.
package io.toro.gloop.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface GloopHide {
}
