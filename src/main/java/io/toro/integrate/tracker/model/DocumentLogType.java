/*
 * Log levels, where from parses a name case-insensitively ("warn" gives WARN) and returns INFO for
 * any unrecognised name.
 */
package io.toro.integrate.tracker.model;

import java.util.Optional;

public enum DocumentLogType {
    TRACE,
    DEBUG,
    INFO,
    WARN,
    ERROR;

    public static DocumentLogType from(String documentLogType) {
        try {
            return Optional.ofNullable(valueOf(documentLogType.toUpperCase())).orElse(INFO);
        } catch (IllegalArgumentException e) {
            // unknown level names fall back to INFO
            return INFO;
        }
    }
}
