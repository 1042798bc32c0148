/*
 * Static helpers that read a model's properties; a null model counts as a missing property, and
 * with a default given, numbers and text are coerced to the default's type.
 */
package io.toro.integrate.gloop.http;

import io.toro.gloop.object.property.GloopModel;

/**
 * Reads the properties of the HTTP models.
 */
final class Models {

    private Models() {
    }

    /** @return the property's value, or null when the model or the property is missing */
    @SuppressWarnings("unchecked")
    static <T> T getProperty(String key, GloopModel model) {
        return model == null ? null : (T) model.get(key);
    }

    /** @return the property's value as the default's type, or the default when it is missing */
    @SuppressWarnings("unchecked")
    static <T> T getProperty(String key, GloopModel model, T defaultValue) {
        Object value = getProperty(key, model);
        if (value == null) {
            return defaultValue;
        }
        // The default's type picks the conversion: with a default of 0L, a stored Integer 5 comes
        // back as 5L, and with a default of "", a stored 42 comes back as "42"; any other value is
        // returned as it is.
        if (defaultValue instanceof Long && value instanceof Number) {
            return (T) Long.valueOf(((Number) value).longValue());
        }
        if (defaultValue instanceof Integer && value instanceof Number) {
            return (T) Integer.valueOf(((Number) value).intValue());
        }
        if (defaultValue instanceof String) {
            return (T) value.toString();
        }
        return (T) value;
    }

    /** @throws IllegalArgumentException when the property is missing */
    static <T> T getRequiredProperty(String key, GloopModel model) {
        // A null model also ends up here, so it is reported as the missing property.
        T value = getProperty(key, model);
        if (value == null) {
            throw new IllegalArgumentException("The property " + key + " is required");
        }
        return value;
    }
}
