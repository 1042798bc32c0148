/*
 * Lists the UI input widgets that InputType can request; its default is TEXT.
 */
package io.toro.integrate.core.service.annotation;

public enum InputTypeField {
    TEXT,
    TEXT_AREA,
    PASSWORD,
    BOOLEAN,
    FILE,
    NONE
}
