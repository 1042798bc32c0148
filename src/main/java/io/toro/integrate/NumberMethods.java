package io.toro.integrate;

import io.toro.ast.docs.annotation.Generated;
import io.toro.gloop.annotation.GloopComment;
import io.toro.gloop.annotation.GloopParameter;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.DecimalFormat;

import org.apache.commons.lang3.math.NumberUtils;

public final class NumberMethods extends NumberUtils {

    private NumberMethods() {
        throw new AssertionError("Intentionally unimplemented");
    }

    public static Integer toInteger(Object object) {

        if (object instanceof Integer) return (Integer) object;

        if (object instanceof String) {
            String str = (String) object;
            if (!NumberMethods.isParsable(str)) {
                return null;
            }
            try {
                if (StringMethods.isNotEmpty(str)) {
                    return Integer.valueOf(str);
                }
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    public static Long toLong(Object object) {

        if (object instanceof Long) return (Long) object;

        if (object instanceof String) {
            String str = (String) object;
            if (!NumberMethods.isParsable(str)) {
                return null;
            }
            try {
                if (StringMethods.isNotEmpty(str)) {
                    return Long.valueOf(str);
                }
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    public static String format(Integer input, String format) {
        return new DecimalFormat(format).format(input);
    }

    public static String format(Long input, String format) {
        return new DecimalFormat(format).format(input);
    }

    public static String format(Short input, String format) {
        return new DecimalFormat(format).format(input);
    }

    public static String format(Float input, String format) {
        return new DecimalFormat(format).format(input);
    }

    public static String format(Double input, String format) {
        return new DecimalFormat(format).format(input);
    }

    @Generated(methodClass = NumberUtils.class)
    @GloopParameter(
            value = "the int represented by the string, or <code>zero</code> if\n"
                    + " conversion fails")
    @GloopComment("<p>Convert a <code>String</code> to an <code>int</code>, returning\n"
            + "<code>zero</code> if the conversion fails.</p>\n"
            + "\n"
            + "<p>If the string is <code>null</code>, <code>zero</code> is returned.</p>\n"
            + "\n"
            + "<pre>\n"
            + "  NumberUtils.toInt(null) = 0\n"
            + "  NumberUtils.toInt(\"\")   = 0\n"
            + "  NumberUtils.toInt(\"1\")  = 1\n"
            + "</pre>")
    public static int toInt(
            @GloopParameter(value = "the string to convert, may be null") final String str) {
        return org.apache.commons.lang3.math.NumberUtils.toInt(str);
    }

    @Generated(methodClass = NumberUtils.class)
    @GloopParameter(
            value = "the int represented by the string, or the default if conversion fails")
    @GloopComment("<p>Convert a <code>String</code> to an <code>int</code>, returning a\n"
            + "default value if the conversion fails.</p>\n"
            + "\n"
            + "<p>If the string is <code>null</code>, the default value is returned.</p>\n"
            + "\n"
            + "<pre>\n"
            + "  NumberUtils.toInt(null, 1) = 1\n"
            + "  NumberUtils.toInt(\"\", 1)   = 1\n"
            + "  NumberUtils.toInt(\"1\", 0)  = 1\n"
            + "</pre>")
    public static int toInt(
            @GloopParameter(value = "the string to convert, may be null") final String str,
            @GloopParameter(value = "the default value") final int defaultValue) {
        return org.apache.commons.lang3.math.NumberUtils.toInt(str, defaultValue);
    }

    @Generated(methodClass = NumberUtils.class)
    @GloopParameter(
            value = "the long represented by the string, or <code>0</code> if\n"
                    + " conversion fails")
    @GloopComment("<p>Convert a <code>String</code> to a <code>long</code>, returning\n"
            + "<code>zero</code> if the conversion fails.</p>\n"
            + "\n"
            + "<p>If the string is <code>null</code>, <code>zero</code> is returned.</p>\n"
            + "\n"
            + "<pre>\n"
            + "  NumberUtils.toLong(null) = 0L\n"
            + "  NumberUtils.toLong(\"\")   = 0L\n"
            + "  NumberUtils.toLong(\"1\")  = 1L\n"
            + "</pre>")
    public static long toLong(
            @GloopParameter(value = "the string to convert, may be null") final String str) {
        return org.apache.commons.lang3.math.NumberUtils.toLong(str);
    }

    @Generated(methodClass = NumberUtils.class)
    @GloopParameter(
            value = "the long represented by the string, or the default if conversion fails")
    @GloopComment("<p>Convert a <code>String</code> to a <code>long</code>, returning a\n"
            + "default value if the conversion fails.</p>\n"
            + "\n"
            + "<p>If the string is <code>null</code>, the default value is returned.</p>\n"
            + "\n"
            + "<pre>\n"
            + "  NumberUtils.toLong(null, 1L) = 1L\n"
            + "  NumberUtils.toLong(\"\", 1L)   = 1L\n"
            + "  NumberUtils.toLong(\"1\", 0L)  = 1L\n"
            + "</pre>")
    public static long toLong(
            @GloopParameter(value = "the string to convert, may be null") final String str,
            @GloopParameter(value = "the default value") final long defaultValue) {
        return org.apache.commons.lang3.math.NumberUtils.toLong(str, defaultValue);
    }

    @Generated(methodClass = NumberUtils.class)
    @GloopParameter(
            value =
                    "the float represented by the string, or <code>0.0f</code>\n" + " if conversion"
                            + " fails")
    @GloopComment("<p>Convert a <code>String</code> to a <code>float</code>, returning\n"
            + "<code>0.0f</code> if the conversion fails.</p>\n"
            + "\n"
            + "<p>If the string <code>str</code> is <code>null</code>,\n"
            + "<code>0.0f</code> is returned.</p>\n"
            + "\n"
            + "<pre>\n"
            + "  NumberUtils.toFloat(null)   = 0.0f\n"
            + "  NumberUtils.toFloat(\"\")     = 0.0f\n"
            + "  NumberUtils.toFloat(\"1.5\")  = 1.5f\n"
            + "</pre>")
    public static float toFloat(
            @GloopParameter(
                    value = "the string to convert, may be <code>null</code>") final String str) {
        return org.apache.commons.lang3.math.NumberUtils.toFloat(str);
    }

    @Generated(methodClass = NumberUtils.class)
    @GloopParameter(
            value =
                    "the float represented by the string, or defaultValue\n"
                            + " if conversion fails")
    @GloopComment("<p>Convert a <code>String</code> to a <code>float</code>, returning a\n"
            + "default value if the conversion fails.</p>\n"
            + "\n"
            + "<p>If the string <code>str</code> is <code>null</code>, the default\n"
            + "value is returned.</p>\n"
            + "\n"
            + "<pre>\n"
            + "  NumberUtils.toFloat(null, 1.1f)   = 1.0f\n"
            + "  NumberUtils.toFloat(\"\", 1.1f)     = 1.1f\n"
            + "  NumberUtils.toFloat(\"1.5\", 0.0f)  = 1.5f\n"
            + "</pre>")
    public static float toFloat(
            @GloopParameter(
                    value = "the string to convert, may be <code>null</code>") final String str,
            @GloopParameter(value = "the default value") final float defaultValue) {
        return org.apache.commons.lang3.math.NumberUtils.toFloat(str, defaultValue);
    }

    @Generated(methodClass = NumberUtils.class)
    @GloopParameter(
            value =
                    "the double represented by the string, or <code>0.0d</code>\n"
                            + " if conversion fails")
    @GloopComment("<p>Convert a <code>String</code> to a <code>double</code>, returning\n"
            + "<code>0.0d</code> if the conversion fails.</p>\n"
            + "\n"
            + "<p>If the string <code>str</code> is <code>null</code>,\n"
            + "<code>0.0d</code> is returned.</p>\n"
            + "\n"
            + "<pre>\n"
            + "  NumberUtils.toDouble(null)   = 0.0d\n"
            + "  NumberUtils.toDouble(\"\")     = 0.0d\n"
            + "  NumberUtils.toDouble(\"1.5\")  = 1.5d\n"
            + "</pre>")
    public static double toDouble(
            @GloopParameter(
                    value = "the string to convert, may be <code>null</code>") final String str) {
        return org.apache.commons.lang3.math.NumberUtils.toDouble(str);
    }

    @Generated(methodClass = NumberUtils.class)
    @GloopParameter(
            value =
                    "the double represented by the string, or defaultValue\n"
                            + " if conversion fails")
    @GloopComment("<p>Convert a <code>String</code> to a <code>double</code>, returning a\n"
            + "default value if the conversion fails.</p>\n"
            + "\n"
            + "<p>If the string <code>str</code> is <code>null</code>, the default\n"
            + "value is returned.</p>\n"
            + "\n"
            + "<pre>\n"
            + "  NumberUtils.toDouble(null, 1.1d)   = 1.1d\n"
            + "  NumberUtils.toDouble(\"\", 1.1d)     = 1.1d\n"
            + "  NumberUtils.toDouble(\"1.5\", 0.0d)  = 1.5d\n"
            + "</pre>")
    public static double toDouble(
            @GloopParameter(
                    value = "the string to convert, may be <code>null</code>") final String str,
            @GloopParameter(value = "the default value") final double defaultValue) {
        return org.apache.commons.lang3.math.NumberUtils.toDouble(str, defaultValue);
    }

    @Generated(methodClass = NumberUtils.class)
    @GloopParameter(
            value = "the byte represented by the string, or <code>zero</code> if\n"
                    + " conversion fails")
    @GloopComment("<p>Convert a <code>String</code> to a <code>byte</code>, returning\n"
            + "<code>zero</code> if the conversion fails.</p>\n"
            + "\n"
            + "<p>If the string is <code>null</code>, <code>zero</code> is returned.</p>\n"
            + "\n"
            + "<pre>\n"
            + "  NumberUtils.toByte(null) = 0\n"
            + "  NumberUtils.toByte(\"\")   = 0\n"
            + "  NumberUtils.toByte(\"1\")  = 1\n"
            + "</pre>")
    public static byte toByte(
            @GloopParameter(value = "the string to convert, may be null") final String str) {
        return org.apache.commons.lang3.math.NumberUtils.toByte(str);
    }

    @Generated(methodClass = NumberUtils.class)
    @GloopParameter(
            value = "the byte represented by the string, or the default if conversion fails")
    @GloopComment("<p>Convert a <code>String</code> to a <code>byte</code>, returning a\n"
            + "default value if the conversion fails.</p>\n"
            + "\n"
            + "<p>If the string is <code>null</code>, the default value is returned.</p>\n"
            + "\n"
            + "<pre>\n"
            + "  NumberUtils.toByte(null, 1) = 1\n"
            + "  NumberUtils.toByte(\"\", 1)   = 1\n"
            + "  NumberUtils.toByte(\"1\", 0)  = 1\n"
            + "</pre>")
    public static byte toByte(
            @GloopParameter(value = "the string to convert, may be null") final String str,
            @GloopParameter(value = "the default value") final byte defaultValue) {
        return org.apache.commons.lang3.math.NumberUtils.toByte(str, defaultValue);
    }

    @Generated(methodClass = NumberUtils.class)
    @GloopParameter(
            value = "the short represented by the string, or <code>zero</code> if\n"
                    + " conversion fails")
    @GloopComment("<p>Convert a <code>String</code> to a <code>short</code>, returning\n"
            + "<code>zero</code> if the conversion fails.</p>\n"
            + "\n"
            + "<p>If the string is <code>null</code>, <code>zero</code> is returned.</p>\n"
            + "\n"
            + "<pre>\n"
            + "  NumberUtils.toShort(null) = 0\n"
            + "  NumberUtils.toShort(\"\")   = 0\n"
            + "  NumberUtils.toShort(\"1\")  = 1\n"
            + "</pre>")
    public static short toShort(
            @GloopParameter(value = "the string to convert, may be null") final String str) {
        return org.apache.commons.lang3.math.NumberUtils.toShort(str);
    }

    @Generated(methodClass = NumberUtils.class)
    @GloopParameter(
            value = "the short represented by the string, or the default if conversion fails")
    @GloopComment("<p>Convert a <code>String</code> to an <code>short</code>, returning a\n"
            + "default value if the conversion fails.</p>\n"
            + "\n"
            + "<p>If the string is <code>null</code>, the default value is returned.</p>\n"
            + "\n"
            + "<pre>\n"
            + "  NumberUtils.toShort(null, 1) = 1\n"
            + "  NumberUtils.toShort(\"\", 1)   = 1\n"
            + "  NumberUtils.toShort(\"1\", 0)  = 1\n"
            + "</pre>")
    public static short toShort(
            @GloopParameter(value = "the string to convert, may be null") final String str,
            @GloopParameter(value = "the default value") final short defaultValue) {
        return org.apache.commons.lang3.math.NumberUtils.toShort(str, defaultValue);
    }

    @Generated(methodClass = NumberUtils.class)
    @GloopParameter(
            value = "Number created from the string (or null if the input is null)")
    @GloopComment("<p>Turns a string value into a java.lang.Number.</p>\n"
            + "\n"
            + "<p>If the string starts with {@code 0x} or {@code -0x} (lower or upper case) or {@code #} or {@code -#}, it\n"
            + "will be interpreted as a hexadecimal Integer - or Long, if the number of digits after the\n"
            + "prefix is more than 8 - or BigInteger if there are more than 16 digits.\n"
            + "</p>\n"
            + "<p>Then, the value is examined for a type qualifier on the end, i.e. one of\n"
            + "<code>'f','F','d','D','l','L'</code>.  If it is found, it starts \n"
            + "trying to create successively larger types from the type specified\n"
            + "until one is found that can represent the value.</p>\n"
            + "\n"
            + "<p>If a type specifier is not found, it will check for a decimal point\n"
            + "and then try successively larger types from <code>Integer</code> to\n"
            + "<code>BigInteger</code> and from <code>Float</code> to\n"
            + "<code>BigDecimal</code>.</p>\n"
            + "\n"
            + "<p>\n"
            + "Integral values with a leading {@code 0} will be interpreted as octal; the returned number will\n"
            + "be Integer, Long or BigDecimal as appropriate.\n"
            + "</p>\n"
            + "\n"
            + "<p>Returns <code>null</code> if the string is <code>null</code>.</p>\n"
            + "\n"
            + "<p>This method does not trim the input string, i.e., strings with leading\n"
            + "or trailing spaces will generate NumberFormatExceptions.</p>")
    public static Number createNumber(
            @GloopParameter(
                    value = "String containing a number, may be null") final String str)
            throws NumberFormatException {
        return org.apache.commons.lang3.math.NumberUtils.createNumber(str);
    }

    @Generated(methodClass = NumberUtils.class)
    @GloopParameter(
            value = "converted <code>Float</code> (or null if the input is null)")
    @GloopComment("<p>Convert a <code>String</code> to a <code>Float</code>.</p>\n"
            + "\n"
            + "<p>Returns <code>null</code> if the string is <code>null</code>.</p>")
    public static Float createFloat(
            @GloopParameter(
                    value =
                            "a <code>String</code> to convert, may be null") final String str) {
        return org.apache.commons.lang3.math.NumberUtils.createFloat(str);
    }

    @Generated(methodClass = NumberUtils.class)
    @GloopParameter(
            value = "converted <code>Double</code> (or null if the input is null)")
    @GloopComment("<p>Convert a <code>String</code> to a <code>Double</code>.</p>\n"
            + "\n"
            + "<p>Returns <code>null</code> if the string is <code>null</code>.</p>")
    public static Double createDouble(
            @GloopParameter(
                    value =
                            "a <code>String</code> to convert, may be null") final String str) {
        return org.apache.commons.lang3.math.NumberUtils.createDouble(str);
    }

    @Generated(methodClass = NumberUtils.class)
    @GloopParameter(
            value = "converted <code>Integer</code> (or null if the input is null)")
    @GloopComment(
            "<p>Convert a <code>String</code> to a <code>Integer</code>, handling\n"
                    + "hex (0xhhhh) and octal (0dddd) notations.\n"
                    + "N.B. a leading zero means octal; spaces are not trimmed.</p>\n"
                    + "\n"
                    + "<p>Returns <code>null</code> if the string is <code>null</code>.</p>")
    public static Integer createInteger(
            @GloopParameter(
                    value =
                            "a <code>String</code> to convert, may be null") final String str) {
        return org.apache.commons.lang3.math.NumberUtils.createInteger(str);
    }

    @Generated(methodClass = NumberUtils.class)
    @GloopParameter(
            value = "converted <code>Long</code> (or null if the input is null)")
    @GloopComment("<p>Convert a <code>String</code> to a <code>Long</code>; \n"
            + "since 3.1 it handles hex (0Xhhhh) and octal (0ddd) notations.\n"
            + "N.B. a leading zero means octal; spaces are not trimmed.</p>\n"
            + "\n"
            + "<p>Returns <code>null</code> if the string is <code>null</code>.</p>")
    public static Long createLong(
            @GloopParameter(
                    value =
                            "a <code>String</code> to convert, may be null") final String str) {
        return org.apache.commons.lang3.math.NumberUtils.createLong(str);
    }

    @Generated(methodClass = NumberUtils.class)
    @GloopParameter(
            value = "converted <code>BigInteger</code> (or null if the input is null)")
    @GloopComment("<p>Convert a <code>String</code> to a <code>BigInteger</code>;\n"
            + "since 3.2 it handles hex (0x or #) and octal (0) notations.</p>\n"
            + "\n"
            + "<p>Returns <code>null</code> if the string is <code>null</code>.</p>")
    public static BigInteger createBigInteger(
            @GloopParameter(
                    value =
                            "a <code>String</code> to convert, may be null") final String str) {
        return org.apache.commons.lang3.math.NumberUtils.createBigInteger(str);
    }

    @Generated(methodClass = NumberUtils.class)
    @GloopParameter(
            value = "converted <code>BigDecimal</code> (or null if the input is null)")
    @GloopComment(
            "<p>Convert a <code>String</code> to a <code>BigDecimal</code>.</p>\n"
                    + "\n"
                    + "<p>Returns <code>null</code> if the string is <code>null</code>.</p>")
    public static BigDecimal createBigDecimal(
            @GloopParameter(
                    value =
                            "a <code>String</code> to convert, may be null") final String str) {
        return org.apache.commons.lang3.math.NumberUtils.createBigDecimal(str);
    }

    @Generated(methodClass = NumberUtils.class)
    @GloopParameter(value = "the minimum value in the array")
    @GloopComment("<p>Returns the minimum value in an array.</p>")
    public static long min(@GloopParameter(
            value = "an array, must not be null or empty") final long... array) {
        return org.apache.commons.lang3.math.NumberUtils.min(array);
    }

    @Generated(methodClass = NumberUtils.class)
    @GloopParameter(value = "the minimum value in the array")
    @GloopComment("<p>Returns the minimum value in an array.</p>")
    public static int min(@GloopParameter(value = "an array, must not be null or empty") final int... array) {
        return org.apache.commons.lang3.math.NumberUtils.min(array);
    }

    @Generated(methodClass = NumberUtils.class)
    @GloopParameter(value = "the minimum value in the array")
    @GloopComment("<p>Returns the minimum value in an array.</p>")
    public static short min(@GloopParameter(
            value = "an array, must not be null or empty") final short... array) {
        return org.apache.commons.lang3.math.NumberUtils.min(array);
    }

    @Generated(methodClass = NumberUtils.class)
    @GloopParameter(value = "the minimum value in the array")
    @GloopComment("<p>Returns the minimum value in an array.</p>")
    public static byte min(@GloopParameter(value = "an array, must not be null or empty") final byte... array) {
        return org.apache.commons.lang3.math.NumberUtils.min(array);
    }

    @Generated(methodClass = NumberUtils.class)
    @GloopParameter(value = "the minimum value in the array")
    @GloopComment("<p>Returns the minimum value in an array.</p>")
    public static double min(@GloopParameter(
            value = "an array, must not be null or empty") final double... array) {
        return org.apache.commons.lang3.math.NumberUtils.min(array);
    }

    @Generated(methodClass = NumberUtils.class)
    @GloopParameter(value = "the minimum value in the array")
    @GloopComment("<p>Returns the minimum value in an array.</p>")
    public static float min(@GloopParameter(
            value = "an array, must not be null or empty") final float... array) {
        return org.apache.commons.lang3.math.NumberUtils.min(array);
    }

    @Generated(methodClass = NumberUtils.class)
    @GloopParameter(value = "the maximum value in the array")
    @GloopComment("<p>Returns the maximum value in an array.</p>")
    public static long max(@GloopParameter(
            value = "an array, must not be null or empty") final long... array) {
        return org.apache.commons.lang3.math.NumberUtils.max(array);
    }

    @Generated(methodClass = NumberUtils.class)
    @GloopParameter(value = "the maximum value in the array")
    @GloopComment("<p>Returns the maximum value in an array.</p>")
    public static int max(@GloopParameter(value = "an array, must not be null or empty") final int... array) {
        return org.apache.commons.lang3.math.NumberUtils.max(array);
    }

    @Generated(methodClass = NumberUtils.class)
    @GloopParameter(value = "the maximum value in the array")
    @GloopComment("<p>Returns the maximum value in an array.</p>")
    public static short max(@GloopParameter(
            value = "an array, must not be null or empty") final short... array) {
        return org.apache.commons.lang3.math.NumberUtils.max(array);
    }

    @Generated(methodClass = NumberUtils.class)
    @GloopParameter(value = "the maximum value in the array")
    @GloopComment("<p>Returns the maximum value in an array.</p>")
    public static byte max(@GloopParameter(value = "an array, must not be null or empty") final byte... array) {
        return org.apache.commons.lang3.math.NumberUtils.max(array);
    }

    @Generated(methodClass = NumberUtils.class)
    @GloopParameter(value = "the maximum value in the array")
    @GloopComment("<p>Returns the maximum value in an array.</p>")
    public static double max(@GloopParameter(
            value = "an array, must not be null or empty") final double... array) {
        return org.apache.commons.lang3.math.NumberUtils.max(array);
    }

    @Generated(methodClass = NumberUtils.class)
    @GloopParameter(value = "the maximum value in the array")
    @GloopComment("<p>Returns the maximum value in an array.</p>")
    public static float max(@GloopParameter(
            value = "an array, must not be null or empty") final float... array) {
        return org.apache.commons.lang3.math.NumberUtils.max(array);
    }

    @Generated(methodClass = NumberUtils.class)
    @GloopParameter(value = "the smallest of the values")
    @GloopComment("<p>Gets the minimum of three <code>long</code> values.</p>")
    public static long min(@GloopParameter(value = "value 1") final long a,
            @GloopParameter(value = "value 2") final long b,
            @GloopParameter(value = "value 3") final long c) {
        return org.apache.commons.lang3.math.NumberUtils.min(a, b, c);
    }

    @Generated(methodClass = NumberUtils.class)
    @GloopParameter(value = "the smallest of the values")
    @GloopComment("<p>Gets the minimum of three <code>int</code> values.</p>")
    public static int min(@GloopParameter(value = "value 1") final int a, @GloopParameter(value = "value 2") final int b,
            @GloopParameter(value = "value 3") final int c) {
        return org.apache.commons.lang3.math.NumberUtils.min(a, b, c);
    }

    @Generated(methodClass = NumberUtils.class)
    @GloopParameter(value = "the smallest of the values")
    @GloopComment("<p>Gets the minimum of three <code>short</code> values.</p>")
    public static short min(@GloopParameter(value = "value 1") final short a,
            @GloopParameter(value = "value 2") final short b,
            @GloopParameter(value = "value 3") final short c) {
        return org.apache.commons.lang3.math.NumberUtils.min(a, b, c);
    }

    @Generated(methodClass = NumberUtils.class)
    @GloopParameter(value = "the smallest of the values")
    @GloopComment("<p>Gets the minimum of three <code>byte</code> values.</p>")
    public static byte min(@GloopParameter(value = "value 1") final byte a, @GloopParameter(value = "value 2") final byte b,
            @GloopParameter(value = "value 3") final byte c) {
        return org.apache.commons.lang3.math.NumberUtils.min(a, b, c);
    }

    @Generated(methodClass = NumberUtils.class)
    @GloopParameter(value = "the smallest of the values")
    @GloopComment("<p>Gets the minimum of three <code>double</code> values.</p>\n"
            + "\n"
            + "<p>If any value is <code>NaN</code>, <code>NaN</code> is\n"
            + "returned. Infinity is handled.</p>")
    public static double min(@GloopParameter(value = "value 1") final double a,
            @GloopParameter(value = "value 2") final double b,
            @GloopParameter(value = "value 3") final double c) {
        return org.apache.commons.lang3.math.NumberUtils.min(a, b, c);
    }

    @Generated(methodClass = NumberUtils.class)
    @GloopParameter(value = "the smallest of the values")
    @GloopComment("<p>Gets the minimum of three <code>float</code> values.</p>\n"
            + "\n"
            + "<p>If any value is <code>NaN</code>, <code>NaN</code> is\n"
            + "returned. Infinity is handled.</p>")
    public static float min(@GloopParameter(value = "value 1") final float a,
            @GloopParameter(value = "value 2") final float b,
            @GloopParameter(value = "value 3") final float c) {
        return org.apache.commons.lang3.math.NumberUtils.min(a, b, c);
    }

    @Generated(methodClass = NumberUtils.class)
    @GloopParameter(value = "the largest of the values")
    @GloopComment("<p>Gets the maximum of three <code>long</code> values.</p>")
    public static long max(@GloopParameter(value = "value 1") final long a,
            @GloopParameter(value = "value 2") final long b,
            @GloopParameter(value = "value 3") final long c) {
        return org.apache.commons.lang3.math.NumberUtils.max(a, b, c);
    }

    @Generated(methodClass = NumberUtils.class)
    @GloopParameter(value = "the largest of the values")
    @GloopComment("<p>Gets the maximum of three <code>int</code> values.</p>")
    public static int max(@GloopParameter(value = "value 1") final int a, @GloopParameter(value = "value 2") final int b,
            @GloopParameter(value = "value 3") final int c) {
        return org.apache.commons.lang3.math.NumberUtils.max(a, b, c);
    }

    @Generated(methodClass = NumberUtils.class)
    @GloopParameter(value = "the largest of the values")
    @GloopComment("<p>Gets the maximum of three <code>short</code> values.</p>")
    public static short max(@GloopParameter(value = "value 1") final short a,
            @GloopParameter(value = "value 2") final short b,
            @GloopParameter(value = "value 3") final short c) {
        return org.apache.commons.lang3.math.NumberUtils.max(a, b, c);
    }

    @Generated(methodClass = NumberUtils.class)
    @GloopParameter(value = "the largest of the values")
    @GloopComment("<p>Gets the maximum of three <code>byte</code> values.</p>")
    public static byte max(@GloopParameter(value = "value 1") final byte a, @GloopParameter(value = "value 2") final byte b,
            @GloopParameter(value = "value 3") final byte c) {
        return org.apache.commons.lang3.math.NumberUtils.max(a, b, c);
    }

    @Generated(methodClass = NumberUtils.class)
    @GloopParameter(value = "the largest of the values")
    @GloopComment("<p>Gets the maximum of three <code>double</code> values.</p>\n"
            + "\n"
            + "<p>If any value is <code>NaN</code>, <code>NaN</code> is\n"
            + "returned. Infinity is handled.</p>")
    public static double max(@GloopParameter(value = "value 1") final double a,
            @GloopParameter(value = "value 2") final double b,
            @GloopParameter(value = "value 3") final double c) {
        return org.apache.commons.lang3.math.NumberUtils.max(a, b, c);
    }

    @Generated(methodClass = NumberUtils.class)
    @GloopParameter(value = "the largest of the values")
    @GloopComment("<p>Gets the maximum of three <code>float</code> values.</p>\n"
            + "\n"
            + "<p>If any value is <code>NaN</code>, <code>NaN</code> is\n"
            + "returned. Infinity is handled.</p>")
    public static float max(@GloopParameter(value = "value 1") final float a,
            @GloopParameter(value = "value 2") final float b,
            @GloopParameter(value = "value 3") final float c) {
        return org.apache.commons.lang3.math.NumberUtils.max(a, b, c);
    }

    @Generated(methodClass = NumberUtils.class)
    @GloopParameter(value = "<code>true</code> if str contains only Unicode numeric")
    @GloopComment("<p>Checks whether the <code>String</code> contains only\n"
            + "digit characters.</p>\n"
            + "\n"
            + "<p><code>Null</code> and empty String will return\n"
            + "<code>false</code>.</p>")
    public static boolean isDigits(
            @GloopParameter(value = "the <code>String</code> to check") final String str) {
        return org.apache.commons.lang3.math.NumberUtils.isDigits(str);
    }

    @Generated(methodClass = NumberUtils.class)
    @GloopParameter(value = "<code>true</code> if the string is a correctly formatted number")
    @GloopComment("<p>Checks whether the String a valid Java number.</p>\n"
            + "\n"
            + "<p>Valid numbers include hexadecimal marked with the <code>0x</code> or\n"
            + "<code>0X</code> qualifier, octal numbers, scientific notation and\n"
            + "numbers marked with a type qualifier (e.g. 123L).</p>\n"
            + "\n"
            + "<p>Non-hexadecimal strings beginning with a leading zero are\n"
            + "treated as octal values. Thus the string <code>09</code> will return\n"
            + "<code>false</code>, since <code>9</code> is not a valid octal value.\n"
            + "However, numbers beginning with {@code 0.} are treated as decimal.</p>\n"
            + "\n"
            + "<p><code>null</code> and empty/blank {@code String} will return\n"
            + "<code>false</code>.</p>\n"
            + "\n"
            + "<p>Note, {@link #createNumber(String)} should return a number for every\n"
            + "input resuling in <code>true</code>.</p>")
    public static boolean isNumber(
            @GloopParameter(value = "the <code>String</code> to check") final String str) {
        return org.apache.commons.lang3.math.NumberUtils.isNumber(str);
    }

    @Generated(methodClass = NumberUtils.class)
    @GloopParameter(value = "<code>true</code> if the string is a correctly formatted number")
    @GloopComment("<p>Checks whether the String a valid Java number.</p>\n"
            + "\n"
            + "<p>Valid numbers include hexadecimal marked with the <code>0x</code> or\n"
            + "<code>0X</code> qualifier, octal numbers, scientific notation and\n"
            + "numbers marked with a type qualifier (e.g. 123L).</p>\n"
            + "\n"
            + "<p>Non-hexadecimal strings beginning with a leading zero are\n"
            + "treated as octal values. Thus the string <code>09</code> will return\n"
            + "<code>false</code>, since <code>9</code> is not a valid octal value.\n"
            + "However, numbers beginning with {@code 0.} are treated as decimal.</p>\n"
            + "\n"
            + "<p><code>null</code> and empty/blank {@code String} will return\n"
            + "<code>false</code>.</p>\n"
            + "\n"
            + "<p>Note, {@link #createNumber(String)} should return a number for every\n"
            + "input resuling in <code>true</code>.</p>")
    public static boolean isCreatable(
            @GloopParameter(value = "the <code>String</code> to check") final String str) {
        return org.apache.commons.lang3.math.NumberUtils.isCreatable(str);
    }

    @Generated(methodClass = NumberUtils.class)
    @GloopParameter(value = "{@code true} if the string is a parsable number.")
    @GloopComment("<p>Checks whether the given String is a parsable number.</p>\n"
            + "\n"
            + "<p>Parsable numbers include those Strings understood by {@link Integer#parseInt(String)},\n"
            + "{@link Long#parseLong(String)}, {@link Float#parseFloat(String)} or\n"
            + "{@link Double#parseDouble(String)}. This method can be used instead of catching {@link java.text.ParseException}\n"
            + "when calling one of those methods.</p>\n"
            + "\n"
            + "<p>Hexadecimal and scientific notations are <strong>not</strong> considered parsable.\n"
            + "See {@link #isCreatable(String)} on those cases.</p>\n"
            + "\n"
            + "<p>{@code Null} and empty String will return <code>false</code>.</p>")
    public static boolean isParsable(
            @GloopParameter(value = "the String to check.") final String str) {
        return org.apache.commons.lang3.math.NumberUtils.isParsable(str);
    }

    @Generated(methodClass = NumberUtils.class)
    @GloopParameter(value = "the value {@code 0} if {@code x == y};\n"
            + "        a value less than {@code 0} if {@code x < y}; and\n"
            + "        a value greater than {@code 0} if {@code x > y}")
    @GloopComment(
            "<p>Compares two {@code int} values numerically. This is the same functionality as provided in Java 7.</p>")
    public static int compare(@GloopParameter(value = "the first {@code int} to compare") final int x,
            @GloopParameter(value = "the second {@code int} to compare") final int y) {
        return org.apache.commons.lang3.math.NumberUtils.compare(x, y);
    }

    @Generated(methodClass = NumberUtils.class)
    @GloopParameter(value = "the value {@code 0} if {@code x == y};\n"
            + "        a value less than {@code 0} if {@code x < y}; and\n"
            + "        a value greater than {@code 0} if {@code x > y}")
    @GloopComment(
            "<p>Compares to {@code long} values numerically. This is the same functionality as provided in Java 7.</p>")
    public static int compare(@GloopParameter(value = "the first {@code long} to compare") final long x,
            @GloopParameter(value = "the second {@code long} to compare") final long y) {
        return org.apache.commons.lang3.math.NumberUtils.compare(x, y);
    }

    @Generated(methodClass = NumberUtils.class)
    @GloopParameter(value = "the value {@code 0} if {@code x == y};\n"
            + "        a value less than {@code 0} if {@code x < y}; and\n"
            + "        a value greater than {@code 0} if {@code x > y}")
    @GloopComment(
            "<p>Compares to {@code short} values numerically. This is the same functionality as provided in Java 7.</p>")
    public static int compare(@GloopParameter(value = "the first {@code short} to compare") final short x,
            @GloopParameter(value = "the second {@code short} to compare") final short y) {
        return org.apache.commons.lang3.math.NumberUtils.compare(x, y);
    }

    @Generated(methodClass = NumberUtils.class)
    @GloopParameter(value = "the value {@code 0} if {@code x == y};\n"
            + "        a value less than {@code 0} if {@code x < y}; and\n"
            + "        a value greater than {@code 0} if {@code x > y}")
    @GloopComment(
            "<p>Compares two {@code byte} values numerically. This is the same functionality as provided in Java 7.</p>")
    public static int compare(@GloopParameter(value = "the first {@code byte} to compare") final byte x,
            @GloopParameter(value = "the second {@code byte} to compare") final byte y) {
        return org.apache.commons.lang3.math.NumberUtils.compare(x, y);
    }
}
