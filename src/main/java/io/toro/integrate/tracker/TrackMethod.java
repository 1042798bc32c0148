package io.toro.integrate.tracker;

/**
 * Specifies at which places to create Document Model and Document-State objects.
 *
 */
public enum TrackMethod {

    /**
     * Don't do any tracking, not even creating the Document object itself.
     */
    NONE,

    /**
     * Document the HTTP request
     */
    REQUEST,

    /**
     * Document the HTTP response.
     */
    RESPONSE,

    /**
     * Document request and response.
     */
    ALL;
}
