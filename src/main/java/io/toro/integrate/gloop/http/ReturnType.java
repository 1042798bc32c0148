/*
 * Names the forms a response body can take and maps a caller's "Return As" text to one of them.
 */
package io.toro.integrate.gloop.http;

import java.util.Optional;

/**
 * What the body of an HTTP response is returned as.
 */
public enum ReturnType {
    STRING, GLOOP_OBJECT, XML_GLOOP_OBJECT, JSON_GLOOP_OBJECT, INPUT_STREAM, BYTE_ARRAY;

    /** @return the type of a "Return As" choice ("String", "GloopObject", "InputStream", "byte[]") */
    public static Optional<ReturnType> fromString(String returnAs) {
        if (returnAs == null) {
            return Optional.empty();
        }
        // Matching is exact and case-sensitive, so "string" gives an empty Optional; no text maps
        // to the XML or JSON object types.
        switch (returnAs) {
            case "String":
                return Optional.of(STRING);
            case "GloopObject":
                return Optional.of(GLOOP_OBJECT);
            case "InputStream":
                return Optional.of(INPUT_STREAM);
            case "byte[]":
                return Optional.of(BYTE_ARRAY);
            default:
                return Optional.empty();
        }
    }
}
