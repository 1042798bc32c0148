/*
 * Exposes the static Commons Lang string helpers under this class's name; it is never
 * instantiated.
 */
package io.toro.integrate;

import org.apache.commons.lang3.StringUtils;

/**
 * Extended string methods.
 *
 */
public final class StringMethods extends StringUtils {

    private StringMethods() {
        throw new AssertionError("Intentionally unimplemented");
    }
}
