/*
 * Collects a service parameter's description through setters, with one default value per value
 * type; only the name has a getter.
 */
package io.toro.integrate.core.invoker;

import io.toro.integrate.core.service.annotation.ESBDefaultValueType;
import io.toro.integrate.core.service.annotation.InputTypeField;

import java.util.EnumMap;
import java.util.Map;

/**
 * A parameter of a service: its name, its class, how it is entered and its default values.
 */
public class MethodParameter {

    private InputTypeField inputTypeField;
    private Class<?> parameterClass;
    private String parameterName;
    /**
     * An EnumMap keyed by value type, so a second default of the same type replaces the first, and
     * iteration follows the enum's declared order.
     */
    private final Map<ESBDefaultValueType, String> defaultValues = new EnumMap<>(ESBDefaultValueType.class);

    public void setInputTypeField(InputTypeField inputTypeField) {
        this.inputTypeField = inputTypeField;
    }

    public void setParameterClass(Class<?> parameterClass) {
        this.parameterClass = parameterClass;
    }

    public String getParameterName() {
        return parameterName;
    }

    public void setParameterName(String parameterName) {
        this.parameterName = parameterName;
    }

    public void addDefaultValue(ESBDefaultValueType type, String value) {
        defaultValues.put(type, value);
    }
}
