/*
 * Checks small conversion and formatting helpers that need no server.
 */
package io.toro.integrate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class OneLinerMethodsTest {

    @Test
    void booleanMethodsConvertStringsAndBooleansOnly() {
        assertTrue(BooleanMethods.toBoolean("true"));
        assertTrue(BooleanMethods.toBoolean(Boolean.TRUE));
        // Only strings and booleans are converted, so the integer 1 gives false.
        assertFalse(BooleanMethods.toBoolean((Object) 1));
    }

    @Test
    void numberMethodsParseOrAnswerNull() {
        assertEquals(Integer.valueOf(42), NumberMethods.toInteger("42"));
        // Text that isn't a whole number gives null instead of throwing.
        assertNull(NumberMethods.toInteger("4x2"));
        assertEquals(Long.valueOf(7L), NumberMethods.toLong(7L));
        // The pattern's grouping and two decimals turn 1234.5 into 1,234.50.
        assertEquals("1,234.50", NumberMethods.format(1234.5d, "#,##0.00"));
    }

    @Test
    void utilMethodsFormatNumbers() {
        assertEquals("1.50", UtilMethods.format(1.5d, "0.00"));
        // Zero placeholders pad 7 to three digits.
        assertEquals("007", UtilMethods.format(7L, "000"));
    }
}
