package io.toro.integrate.core.service.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Use on simple types in a param, to render a corresponding UI element.
 */
@Target({ElementType.PARAMETER, ElementType.METHOD, ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface InputType {
	// When no input is given, the field renders as a plain text element.
	InputTypeField input() default InputTypeField.TEXT;
}
