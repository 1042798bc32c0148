/*
 * Marks methods or types, and through @Inherited their subclasses, with tracking settings that can
 * be read at runtime. Document type, sender and receiver ids default to empty strings. The states
 * default to Received, Processed and Error, tracking is on by default, and the method defaults to
 * TrackMethod.ALL. The annotation is deprecated.
 */
package io.toro.integrate.core.service.annotation;

import io.toro.integrate.tracker.TrackMethod;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Inherited
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.TYPE})
@Deprecated
public @interface Track {
    // Interface constants are implicitly public static final, so code reading the annotation can
    // compare a value with these defaults.
    String DEFAULT_DOC_TYPE_ID = "";
    String DEFAULT_SENDER_ID = "";
    String DEFAULT_RECEIVER_ID = "";
    String DEFAULT_START_STATE = "Received";
    String DEFAULT_SUCCESS_STATE = "Processed";
    String DEFAULT_ERROR_STATE = "Error";
    boolean DEFAULT_TRACK_ENABLE = true; // track is enabled by default

    String documentTypeId() default DEFAULT_DOC_TYPE_ID;

    String senderId() default DEFAULT_SENDER_ID;

    String receiverId() default DEFAULT_RECEIVER_ID;

    String startState() default DEFAULT_START_STATE;

    String successState() default DEFAULT_SUCCESS_STATE;

    String errorState() default DEFAULT_ERROR_STATE;

    boolean enabled() default DEFAULT_TRACK_ENABLE;

    TrackMethod method() default TrackMethod.ALL;
}
