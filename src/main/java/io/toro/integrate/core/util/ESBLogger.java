/*
 * Wraps an SLF4J logger through slf4j-ext's LoggerWrapper, passing its own class name as the
 * boundary so that location info points at the caller rather than at this wrapper. The IfEnabled
 * forms test the level before logging. A message built by concatenation is still built, but the
 * underlying call is skipped when the level is off.
 */
package io.toro.integrate.core.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.ext.LoggerWrapper;

/**
 * The server's logger: an SLF4J logger that delegates to another, with forms that check the level
 * before they log.
 */
public class ESBLogger extends LoggerWrapper {

    public ESBLogger(Class<?> clazz) {
        this(LoggerFactory.getLogger(clazz));
    }

    public ESBLogger(Logger logger) {
        super(logger, ESBLogger.class.getName());
    }

    public void debugIfEnabled(String msg) {
        if (isDebugEnabled()) {
            debug(msg);
        }
    }

    public void debugIfEnabled(String format, Object... arguments) {
        if (isDebugEnabled()) {
            debug(format, arguments);
        }
    }

    public void errorIfEnabled(String msg) {
        if (isErrorEnabled()) {
            error(msg);
        }
    }

    public void errorIfEnabled(String msg, Throwable t) {
        if (isErrorEnabled()) {
            error(msg, t);
        }
    }

    public void errorIfEnabled(String format, Object... arguments) {
        if (isErrorEnabled()) {
            error(format, arguments);
        }
    }
}
