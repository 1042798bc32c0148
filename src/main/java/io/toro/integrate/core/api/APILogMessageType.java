package io.toro.integrate.core.api;

/**
 * This Enum defines the possible log message levels.
 */
public enum APILogMessageType {
    TRACE,
    DEBUG,
    INFO,
    WARN,
    ERROR,
    FATAL
}
