// Stand-in for the maker's documentation generator (io.toro.ast), which is not in this repository:
// names the library classes whose methods a one-liner class documents.
package io.toro.ast.docs.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface AutoDocs {

    Class<?>[] classes();
}
