/*
 * Passes every map call and every TOROProperties call to the wrapped instance unchanged, with
 * Guava's ForwardingMap handling the map part. A subclass can override one method to change one
 * behaviour while all other calls still reach the delegate, which holds all the state and does all
 * the saving.
 */
package io.toro.integrate.core.util;

import com.google.common.collect.ForwardingMap;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;

/**
 * Forwards every call to other properties.
 */
public class DelegatingTOROProperties extends ForwardingMap<Object, Object> implements TOROProperties {

    private final TOROProperties delegate;

    public DelegatingTOROProperties(TOROProperties delegate) {
        this.delegate = delegate;
    }

    @Override
    protected Map<Object, Object> delegate() {
        return delegate;
    }

    @Override
    public void update(Properties properties) {
        delegate.update(properties);
    }

    @Override
    public void update(InputStream inputStream) throws IOException {
        delegate.update(inputStream);
    }

    @Override
    public String getComment(String key) {
        return delegate.getComment(key);
    }

    @Override
    public void setComment(String key, String comment) {
        delegate.setComment(key, comment);
    }

    @Override
    public String[] getStringArray(String key, String[] defaultValue) {
        return delegate.getStringArray(key, defaultValue);
    }
}
