package io.toro.integrate.core.service.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Bounds the user selection to the list of values specified.
 */
@Target({ElementType.PARAMETER, ElementType.METHOD, ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface ValueOptions {
	/**
	 * @return string array of one empty string
	 */
	String[] value() default {""};
	// ESBCompilerCustomizer turns the values into ApiParam allowableValues only while this stays
	// false.
	boolean othersAllowed() default false;
}
