package io.toro.integrate;

import io.toro.ast.docs.annotation.Generated;
import io.toro.gloop.annotation.GloopComment;
import io.toro.gloop.annotation.GloopParameter;

import org.apache.commons.lang3.BooleanUtils;

/**
 * Extended booleans methods.
 *
 */
public final class BooleanMethods extends BooleanUtils {

    private BooleanMethods() {
        throw new AssertionError("Intentionally unimplemented");
    }

    /**
     * Converts an object to a boolean primitive.
     *
     * <p>This utility method converts {@link String}s or
     * {@link Boolean}s to their {@code boolean} primitive value;
     * any other object yields {@code false}.</p>
     *
     * @param bool the boolean object to be converted.
     * @return the boolean primitive value of the boolean object.
     */
    public static boolean toBoolean(final Object bool) {
        if (bool instanceof String) {
            return BooleanUtils.toBoolean((String) bool);
        } else if (bool instanceof Boolean) {
            return (boolean) bool;
        }

        return false;
    }

    @GloopParameter(
            "the negated Boolean, or {@code null} if {@code null} input")
    @GloopComment(
            "<p>Negates the specified boolean.</p>"
                    + "\n\n"
                    + "<p>If {@code null} is passed in, {@code null} "
                    + "will be returned.</p>"
                    + "\n\n"
                    + "<p>NOTE: This returns null and will throw a "
                    + "NullPointerException if autoboxed to a boolean. </p>"
                    + "\n\n"
                    + "<pre>\n"
                    + "  BooleanUtils.negate(Boolean.TRUE)  = Boolean.FALSE;\n"
                    + "  BooleanUtils.negate(Boolean.FALSE) = Boolean.TRUE;\n"
                    + "  BooleanUtils.negate(null)          = null;\n"
                    + "</pre>")
    @Generated(methodClass = BooleanUtils.class)
    public static Boolean negate(
            @GloopParameter("the Boolean to negate, may be null")
            final Boolean value) {
        return BooleanUtils.negate(value);
    }

    @GloopParameter(
            "{@code true} only if the input is non-null and true")
    @GloopComment(
            "<p>Checks if a {@code Boolean} value is {@code true},"
                    + "\n"
                    + "handling {@code null} by returning {@code false}.</p>"
                    + "\n\n"
                    + "<pre>\n"
                    + "  BooleanUtils.isTrue(Boolean.TRUE)  = true\n"
                    + "  BooleanUtils.isTrue(Boolean.FALSE) = false\n"
                    + "  BooleanUtils.isTrue(null)          = false\n"
                    + "</pre>")
    @Generated(methodClass = BooleanUtils.class)
    public static boolean isTrue(
            @GloopParameter(
                    "the boolean to check, null returns {@code false}")
            final Boolean value) {
        return BooleanUtils.isTrue(value);
    }

    @GloopParameter(
            "{@code true} if the input is null or false")
    @GloopComment(
            "<p>Checks if a {@code Boolean} value is "
                    + "<i>not</i> {@code true},"
                    + "\n"
                    + "handling {@code null} by returning {@code true}.</p>"
                    + "\n\n"
                    + "<pre>\n"
                    + "  BooleanUtils.isNotTrue(Boolean.TRUE)  = false\n"
                    + "  BooleanUtils.isNotTrue(Boolean.FALSE) = true\n"
                    + "  BooleanUtils.isNotTrue(null)          = true\n"
                    + "</pre>")
    @Generated(methodClass = BooleanUtils.class)
    public static boolean isNotTrue(
            @GloopParameter(
                    "the boolean to check, null returns {@code true}")
            final Boolean value) {
        return BooleanUtils.isNotTrue(value);
    }

    @GloopParameter(
            "{@code true} only if the input is non-null and false")
    @GloopComment(
            "<p>Checks if a {@code Boolean} value is {@code false},"
                    + "\n"
                    + "handling {@code null} by returning {@code false}.</p>"
                    + "\n\n"
                    + "<pre>\n"
                    + "  BooleanUtils.isFalse(Boolean.TRUE)  = false\n"
                    + "  BooleanUtils.isFalse(Boolean.FALSE) = true\n"
                    + "  BooleanUtils.isFalse(null)          = false\n"
                    + "</pre>")
    @Generated(methodClass = BooleanUtils.class)
    public static boolean isFalse(@GloopParameter(
            "the boolean to check, null returns {@code false}")
                                          final Boolean value) {
        return BooleanUtils.isFalse(value);
    }

    @GloopParameter(
            "{@code true} if the input is null or true")
    @GloopComment(
            "<p>Checks if a {@code Boolean} value is "
                    + "<i>not</i> {@code false},"
                    + "\n"
                    + "handling {@code null} by returning {@code true}.</p>"
                    + "\n\n"
                    + "<pre>\n"
                    + "  BooleanUtils.isNotFalse(Boolean.TRUE)  = true\n"
                    + "  BooleanUtils.isNotFalse(Boolean.FALSE) = false\n"
                    + "  BooleanUtils.isNotFalse(null)          = true\n"
                    + "</pre>")
    @Generated(methodClass = BooleanUtils.class)
    public static boolean isNotFalse(@GloopParameter(
            "the boolean to check, null returns {@code true}")
                                             final Boolean value) {
        return BooleanUtils.isNotFalse(value);
    }

    @GloopParameter(
            "{@code true} or {@code false}, {@code null} returns {@code false}")
    @GloopComment(
            "<p>Converts a Boolean to a boolean handling {@code null}"
                    + "\n"
                    + "by returning {@code false}.</p>"
                    + "\n\n"
                    + "<pre>\n"
                    + "  BooleanUtils.toBoolean(Boolean.TRUE)  = true\n"
                    + "  BooleanUtils.toBoolean(Boolean.FALSE) = false\n"
                    + "  BooleanUtils.toBoolean(null)          = false\n"
                    + "</pre>")
    @Generated(methodClass = BooleanUtils.class)
    public static boolean toBoolean(
            @GloopParameter(
                    "the boolean to convert")
            final Boolean value) {
        return BooleanUtils.toBoolean(value);
    }

    @GloopParameter(
            "{@code true} or {@code false}")
    @GloopComment(
            "<p>Converts a Boolean to a boolean handling {@code null}.</p>"
                    + "\n\n"
                    + "<pre>\n"
                    + "  BooleanUtils.toBooleanDefaultIfNull("
                    + "Boolean.TRUE, false) = true\n"
                    + "  BooleanUtils.toBooleanDefaultIfNull("
                    + "Boolean.FALSE, true) = false\n"
                    + "  BooleanUtils.toBooleanDefaultIfNull(null, true)"
                    + "          = true\n"
                    + "</pre>")
    @Generated(methodClass = BooleanUtils.class)
    public static boolean toBooleanDefaultIfNull(
            @GloopParameter("the boolean to convert")
            final Boolean value,
            @GloopParameter(
                    "the boolean value to return if {@code null}")
            final boolean defaultValue) {
        return BooleanUtils.toBooleanDefaultIfNull(value, defaultValue);
    }

    @GloopParameter(
            "{@code true} if non-zero, {@code false}\n if zero")
    @GloopComment(
            "<p>Converts an int to a boolean using the convention that "
                    + "{@code zero}"
                    + "\n"
                    + "is {@code false}.</p>"
                    + "\n\n"
                    + "<pre>\n"
                    + "  BooleanUtils.toBoolean(0) = false\n"
                    + "  BooleanUtils.toBoolean(1) = true\n"
                    + "  BooleanUtils.toBoolean(2) = true\n"
                    + "</pre>")
    @Generated(methodClass = BooleanUtils.class)
    public static boolean toBoolean(
            @GloopParameter("the int to convert")
            final int value) {
        return BooleanUtils.toBoolean(value);
    }

    @GloopParameter(
            "Boolean.TRUE if non-zero, Boolean.FALSE if zero,\n {@code null} if {@code null}")
    @GloopComment(
            "<p>Converts an int to a Boolean using the convention that "
                    + "{@code zero}"
                    + "\n"
                    + "is {@code false}.</p>"
                    + "\n\n"
                    + "<pre>\n"
                    + "  BooleanUtils.toBoolean(0) = Boolean.FALSE\n"
                    + "  BooleanUtils.toBoolean(1) = Boolean.TRUE\n"
                    + "  BooleanUtils.toBoolean(2) = Boolean.TRUE\n"
                    + "</pre>")
    @Generated(methodClass = BooleanUtils.class)
    public static Boolean toBooleanObject(
            @GloopParameter("the int to convert")
            final int value) {
        return BooleanUtils.toBooleanObject(value);
    }

    @GloopParameter(
            "Boolean.TRUE if non-zero, Boolean.FALSE if zero,\n {@code null} if {@code null} input")
    @GloopComment(
            "<p>Converts an Integer to a Boolean using the convention that "
                    + "{@code zero}"
                    + "\n"
                    + "is {@code false}.</p>"
                    + "\n\n"
                    + "<p>{@code null} will be converted to {@code null}.</p>"
                    + "\n\n"
                    + "<p>NOTE: This returns null and will throw a "
                    + "NullPointerException if autoboxed to a boolean. </p>"
                    + "\n\n"
                    + "<pre>\n"
                    + "  BooleanUtils.toBoolean(Integer.valueOf(0))"
                    + "    = Boolean.FALSE\n"
                    + "  BooleanUtils.toBoolean(Integer.valueOf(1))"
                    + "    = Boolean.TRUE\n"
                    + "  BooleanUtils.toBoolean(Integer.valueOf(null)) = null\n"
                    + "</pre>")
    @Generated(methodClass = BooleanUtils.class)
    public static Boolean toBooleanObject(
            @GloopParameter("the Integer to convert")
            final Integer value) {
        return BooleanUtils.toBooleanObject(value);
    }

    @GloopParameter("{@code true} or {@code false}")
    @GloopComment(
            "<p>Converts an int to a boolean specifying the conversion values.</p>"
                    + "\n\n"
                    + "<pre>\n"
                    + "  BooleanUtils.toBoolean(0, 1, 0) = false\n"
                    + "  BooleanUtils.toBoolean(1, 1, 0) = true\n"
                    + "  BooleanUtils.toBoolean(2, 1, 2) = false\n"
                    + "  BooleanUtils.toBoolean(2, 2, 0) = true\n"
                    + "</pre>")
    @Generated(methodClass = BooleanUtils.class)
    public static boolean toBoolean(
            @GloopParameter("the Integer to convert")
            final int value,
            @GloopParameter(
                    "the value to match for {@code true}")
            final int trueValue,
            @GloopParameter(
                    "the value to match for {@code false}")
            final int falseValue) {
        return BooleanUtils.toBoolean(value, trueValue, falseValue);
    }

    @GloopParameter("{@code true} or {@code false}")
    @GloopComment(
            "<p>Converts an Integer to a boolean specifying the conversion values.</p>"
                    + "\n\n"
                    + "<pre>\n"
                    + "  BooleanUtils.toBoolean("
                    + "Integer.valueOf(0), Integer.valueOf(1), Integer.valueOf(0)) = false\n"
                    + "  BooleanUtils.toBoolean("
                    + "Integer.valueOf(1), Integer.valueOf(1), Integer.valueOf(0)) = true\n"
                    + "  BooleanUtils.toBoolean("
                    + "Integer.valueOf(2), Integer.valueOf(1), Integer.valueOf(2)) = false\n"
                    + "  BooleanUtils.toBoolean("
                    + "Integer.valueOf(2), Integer.valueOf(2), Integer.valueOf(0)) = true\n"
                    + "  BooleanUtils.toBoolean(null, null, Integer.valueOf(0))                     = true\n"
                    + "</pre>")
    @Generated(methodClass = BooleanUtils.class)
    public static boolean toBoolean(
            @GloopParameter("the Integer to convert")
            final Integer value,
            @GloopParameter(
                    "the value to match for {@code true}, may be {@code null}")
            final Integer trueValue,
            @GloopParameter(
                    "the value to match for {@code false}, may be {@code null}")
            final Integer falseValue) {
        return BooleanUtils.toBoolean(value, trueValue, falseValue);
    }

    @GloopParameter(
            "Boolean.TRUE, Boolean.FALSE, or {@code null}")
    @GloopComment(
            "<p>Converts an int to a Boolean specifying the conversion values.</p>"
                    + "\n\n"
                    + "<p>NOTE: This returns null and will throw a "
                    + "NullPointerException if autoboxed to a boolean. </p>"
                    + "\n\n"
                    + "<pre>\n"
                    + "  BooleanUtils.toBooleanObject(0, 0, 2, 3) = Boolean.TRUE\n"
                    + "  BooleanUtils.toBooleanObject(2, 1, 2, 3) = Boolean.FALSE\n"
                    + "  BooleanUtils.toBooleanObject(3, 1, 2, 3) = null\n"
                    + "</pre>")
    @Generated(methodClass = BooleanUtils.class)
    public static Boolean toBooleanObject(
            @GloopParameter("the Integer to convert")
            final int value,
            @GloopParameter(
                    "the value to match for {@code true}")
            final int trueValue,
            @GloopParameter(
                    "the value to match for {@code false}")
            final int falseValue,
            @GloopParameter(
                    "the value to to match for {@code null}")
            final int nullValue) {
        return BooleanUtils.toBooleanObject(value, trueValue, falseValue, nullValue);
    }

    @GloopParameter(
            "Boolean.TRUE, Boolean.FALSE, or {@code null}")
    @GloopComment(
            "<p>Converts an Integer to a Boolean specifying the conversion values.</p>"
                    + "\n\n"
                    + "<p>NOTE: This returns null and will throw a "
                    + "NullPointerException if autoboxed to a boolean. </p>"
                    + "\n\n"
                    + "<pre>\n"
                    + "  BooleanUtils.toBooleanObject("
                    + "Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(2), Integer.valueOf(3))"
                    + " = Boolean.TRUE\n"
                    + "  BooleanUtils.toBooleanObject("
                    + "Integer.valueOf(2), Integer.valueOf(1), Integer.valueOf(2), Integer.valueOf(3))"
                    + " = Boolean.FALSE\n"
                    + "  BooleanUtils.toBooleanObject("
                    + "Integer.valueOf(3), Integer.valueOf(1), Integer.valueOf(2), Integer.valueOf(3))"
                    + " = null\n"
                    + "</pre>")
    @Generated(methodClass = BooleanUtils.class)
    public static Boolean toBooleanObject(
            @GloopParameter("the Integer to convert")
            final Integer value,
            @GloopParameter(
                    "the value to match for {@code true}, may be {@code null}")
            final Integer trueValue,
            @GloopParameter(
                    "the value to match for {@code false}, may be {@code null}")
            final Integer falseValue,
            @GloopParameter(
                    "the value to to match for {@code null}, may be {@code null}")
            final Integer nullValue) {
        return BooleanUtils.toBooleanObject(value, trueValue, falseValue, nullValue);
    }

    @GloopParameter(
            "one if {@code true}, zero if {@code false}")
    @GloopComment(
            "<p>Converts a boolean to an int using the convention that"
                    + "\n"
                    + "{@code zero} is {@code false}.</p>"
                    + "\n\n"
                    + "<pre>\n"
                    + "  BooleanUtils.toInteger(true)  = 1\n"
                    + "  BooleanUtils.toInteger(false) = 0\n"
                    + "</pre>")
    @Generated(methodClass = BooleanUtils.class)
    public static int toInteger(
            @GloopParameter("the boolean to convert")
            final boolean value) {
        return BooleanUtils.toInteger(value);
    }

    @GloopParameter(
            "one if {@code true}, zero if {@code false}")
    @GloopComment(
            "<p>Converts a boolean to an Integer using the convention that"
                    + "\n"
                    + "{@code zero} is {@code false}.</p>"
                    + "\n\n"
                    + "<pre>\n"
                    + "  BooleanUtils.toIntegerObject(true)  = Integer.valueOf(1)\n"
                    + "  BooleanUtils.toIntegerObject(false) = Integer.valueOf(0)\n"
                    + "</pre>")
    @Generated(methodClass = BooleanUtils.class)
    public static Integer toIntegerObject(
            @GloopParameter("the boolean to convert")
            final boolean value) {
        return BooleanUtils.toIntegerObject(value);
    }

    @GloopParameter(
            "one if Boolean.TRUE, zero if Boolean.FALSE, {@code null} if {@code null}")
    @GloopComment(
            "<p>Converts a Boolean to a Integer using the convention that"
                    + "\n"
                    + "{@code zero} is {@code false}.</p>"
                    + "\n\n"
                    + "<p>{@code null} will be converted to {@code null}.</p>"
                    + "\n\n"
                    + "<pre>\n"
                    + "  BooleanUtils.toIntegerObject(Boolean.TRUE)"
                    + "  = Integer.valueOf(1)\n"
                    + "  BooleanUtils.toIntegerObject(Boolean.FALSE)"
                    + " = Integer.valueOf(0)\n"
                    + "</pre>")
    @Generated(methodClass = BooleanUtils.class)
    public static Integer toIntegerObject(
            @GloopParameter("the Boolean to convert")
            final Boolean value) {
        return BooleanUtils.toIntegerObject(value);
    }

    @GloopParameter("the appropriate value")
    @GloopComment(
            "<p>Converts a boolean to an int specifying the conversion values.</p>"
                    + "\n\n"
                    + "<pre>\n"
                    + "  BooleanUtils.toInteger(true, 1, 0)  = 1\n"
                    + "  BooleanUtils.toInteger(false, 1, 0) = 0\n"
                    + "</pre>")
    @Generated(methodClass = BooleanUtils.class)
    public static int toInteger(
            @GloopParameter("the to convert")
            final boolean value,
            @GloopParameter(
                    "the value to return if {@code true}")
            final int trueValue,
            @GloopParameter(
                    "the value to return if {@code false}")
            final int falseValue) {
        return BooleanUtils.toInteger(value, trueValue, falseValue);
    }

    @GloopParameter("the appropriate value")
    @GloopComment(
            "<p>Converts a Boolean to an int specifying the conversion values.</p>"
                    + "\n\n"
                    + "<pre>\n"
                    + "  BooleanUtils.toInteger(Boolean.TRUE, 1, 0, 2)  = 1\n"
                    + "  BooleanUtils.toInteger(Boolean.FALSE, 1, 0, 2) = 0\n"
                    + "  BooleanUtils.toInteger(null, 1, 0, 2)          = 2\n"
                    + "</pre>")
    @Generated(methodClass = BooleanUtils.class)
    public static int toInteger(
            @GloopParameter("the Boolean to convert")
            final Boolean value,
            @GloopParameter(
                    "the value to return if {@code true}")
            final int trueValue,
            @GloopParameter(
                    "the value to return if {@code false}")
            final int falseValue,
            @GloopParameter(
                    "the value to return if {@code null}")
            final int nullValue) {
        return BooleanUtils.toInteger(value, trueValue, falseValue, nullValue);
    }

    @GloopParameter("the appropriate value")
    @GloopComment(
            "<p>Converts a boolean to an Integer specifying the conversion values.</p>"
                    + "\n\n"
                    + "<pre>\n"
                    + "  BooleanUtils.toIntegerObject(true, Integer.valueOf(1), Integer.valueOf(0))"
                    + "  = Integer.valueOf(1)\n"
                    + "  BooleanUtils.toIntegerObject(false, Integer.valueOf(1), Integer.valueOf(0))"
                    + " = Integer.valueOf(0)\n"
                    + "</pre>")
    @Generated(methodClass = BooleanUtils.class)
    public static Integer toIntegerObject(
            @GloopParameter("the to convert")
            final boolean value,
            @GloopParameter(
                    "the value to return if {@code true}, may be {@code null}")
            final Integer trueValue,
            @GloopParameter(
                    "the value to return if {@code false}, may be {@code null}")
            final Integer falseValue) {
        return BooleanUtils.toIntegerObject(value, trueValue, falseValue);
    }

    @GloopParameter("the appropriate value")
    @GloopComment(
            "<p>Converts a Boolean to an Integer specifying the conversion values.</p>"
                    + "\n\n"
                    + "<pre>\n"
                    + "  BooleanUtils.toIntegerObject(Boolean.TRUE, Integer.valueOf(1), Integer.valueOf(0), Integer.valueOf(2))"
                    + "  = Integer.valueOf(1)\n"
                    + "  BooleanUtils.toIntegerObject(Boolean.FALSE, Integer.valueOf(1), Integer.valueOf(0), Integer.valueOf(2))"
                    + " = Integer.valueOf(0)\n"
                    + "  BooleanUtils.toIntegerObject(null, Integer.valueOf(1), Integer.valueOf(0), Integer.valueOf(2))"
                    + "          = Integer.valueOf(2)\n"
                    + "</pre>")
    @Generated(methodClass = BooleanUtils.class)
    public static Integer toIntegerObject(
            @GloopParameter("the Boolean to convert")
            final Boolean value,
            @GloopParameter(
                    "the value to return if {@code true}, may be {@code null}")
            final Integer trueValue,
            @GloopParameter(
                    "the value to return if {@code false}, may be {@code null}")
            final Integer falseValue,
            @GloopParameter(
                    "the value to return if {@code null}, may be {@code null}")
            final Integer nullValue) {
        return BooleanUtils.toIntegerObject(value, trueValue, falseValue, nullValue);
    }

    @GloopParameter(
            "the Boolean value of the string, {@code null} if no match or {@code null} input")
    @GloopComment(
            "<p>Converts a String to a Boolean.</p>"
                    + "\n\n"
                    + "<p>{@code 'true'}, {@code 'on'}, {@code 'y'}, "
                    + "{@code 't'} or {@code 'yes'}"
                    + "\n"
                    + "(case insensitive) will return {@code true}."
                    + "\n"
                    + "{@code 'false'}, {@code 'off'}, {@code 'n'}, "
                    + "{@code 'f'} or {@code 'no'}"
                    + "\n"
                    + "(case insensitive) will return {@code false}."
                    + "\n"
                    + "Otherwise, {@code null} is returned.</p>"
                    + "\n\n"
                    + "<p>NOTE: This returns null and will throw a "
                    + "NullPointerException if autoboxed to a boolean. </p>"
                    + "\n\n"
                    + "<pre>\n"
                    + "  // N.B. case is not significant\n"
                    + "  BooleanUtils.toBooleanObject(null)    = null\n"
                    + "  BooleanUtils.toBooleanObject(\"true\")  = Boolean.TRUE\n"
                    + "  BooleanUtils.toBooleanObject(\"T\")     = Boolean.TRUE // i.e. T[RUE]\n"
                    + "  BooleanUtils.toBooleanObject(\"false\") = Boolean.FALSE\n"
                    + "  BooleanUtils.toBooleanObject(\"f\")     = Boolean.FALSE // i.e. f[alse]\n"
                    + "  BooleanUtils.toBooleanObject(\"No\")    = Boolean.FALSE\n"
                    + "  BooleanUtils.toBooleanObject(\"n\")     = Boolean.FALSE // i.e. n[o]\n"
                    + "  BooleanUtils.toBooleanObject(\"on\")    = Boolean.TRUE\n"
                    + "  BooleanUtils.toBooleanObject(\"ON\")    = Boolean.TRUE\n"
                    + "  BooleanUtils.toBooleanObject(\"off\")   = Boolean.FALSE\n"
                    + "  BooleanUtils.toBooleanObject(\"oFf\")   = Boolean.FALSE\n"
                    + "  BooleanUtils.toBooleanObject(\"yes\")   = Boolean.TRUE\n"
                    + "  BooleanUtils.toBooleanObject(\"Y\")     = Boolean.TRUE // i.e. Y[ES]\n"
                    + "  BooleanUtils.toBooleanObject(\"blue\")  = null\n"
                    + "  BooleanUtils.toBooleanObject(\"true \") = null // trailing space (too long)\n"
                    + "  BooleanUtils.toBooleanObject(\"ono\")   = null // does not match on or no\n"
                    + "</pre>")
    @Generated(methodClass = BooleanUtils.class)
    public static Boolean toBooleanObject(
            @GloopParameter("the String to check; upper and lower case "
                    + "are treated as the same")
            final String text) {
        return BooleanUtils.toBooleanObject(text);
    }

    @GloopParameter("the Boolean value of the string, {@code null} if either the String "
            + "matches {@code nullString}\n or if {@code null} input and "
            + "{@code nullString} is {@code null}")
    @GloopComment(
            "<p>Converts a String to a Boolean throwing an exception if no match.</p>"
                    + "\n\n"
                    + "<p>NOTE: This returns null and will throw a "
                    + "NullPointerException if autoboxed to a boolean. </p>"
                    + "\n\n"
                    + "<pre>\n"
                    + "  BooleanUtils.toBooleanObject("
                    + "\"true\", \"true\", \"false\", \"null\")  = Boolean.TRUE\n"
                    + "  BooleanUtils.toBooleanObject("
                    + "\"false\", \"true\", \"false\", \"null\") = Boolean.FALSE\n"
                    + "  BooleanUtils.toBooleanObject("
                    + "\"null\", \"true\", \"false\", \"null\")  = null\n"
                    + "</pre>")
    @Generated(methodClass = BooleanUtils.class)
    public static Boolean toBooleanObject(
            @GloopParameter("the String to check")
            final String text,
            @GloopParameter("the String to match for {@code true} "
                    + "(case sensitive), may be {@code null}")
            final String trueString,
            @GloopParameter("the String to match for {@code false} "
                    + "(case sensitive), may be {@code null}")
            final String falseString,
            @GloopParameter("the String to match for {@code null} "
                    + "(case sensitive), may be {@code null}")
            final String nullString) {
        return BooleanUtils.toBooleanObject(text, trueString, falseString, nullString);
    }

    @GloopParameter(
            "the boolean value of the string, {@code false} if no match or the String is null")
    @GloopComment(
            "<p>Converts a String to a boolean (optimised for performance).</p>"
                    + "\n\n"
                    + "<p>{@code 'true'}, {@code 'on'}, {@code 'y'}, {@code 't'} "
                    + "or {@code 'yes'}"
                    + "\n"
                    + "(case insensitive) will return {@code true}. Otherwise,"
                    + "\n"
                    + "{@code false} is returned.</p>"
                    + "\n\n"
                    + "<p>This method performs 4 times faster (JDK1.4) than"
                    + "\n"
                    + "{@code Boolean.valueOf(String)}. However, this method accepts"
                    + "\n"
                    + "'on' and 'yes', 't', 'y' as true values."
                    + "\n\n"
                    + "<pre>\n"
                    + "  BooleanUtils.toBoolean(null)    = false\n"
                    + "  BooleanUtils.toBoolean(\"true\")  = true\n"
                    + "  BooleanUtils.toBoolean(\"TRUE\")  = true\n"
                    + "  BooleanUtils.toBoolean(\"tRUe\")  = true\n"
                    + "  BooleanUtils.toBoolean(\"on\")    = true\n"
                    + "  BooleanUtils.toBoolean(\"yes\")   = true\n"
                    + "  BooleanUtils.toBoolean(\"false\") = false\n"
                    + "  BooleanUtils.toBoolean(\"x gti\") = false\n"
                    + "  BooleanUtils.toBooleanObject(\"y\") = true\n"
                    + "  BooleanUtils.toBooleanObject(\"n\") = false\n"
                    + "  BooleanUtils.toBooleanObject(\"t\") = true\n"
                    + "  BooleanUtils.toBooleanObject(\"f\") = false \n"
                    + "</pre>")
    @Generated(methodClass = BooleanUtils.class)
    public static boolean toBoolean(
            @GloopParameter("the String to check")
            final String text) {
        return BooleanUtils.toBoolean(text);
    }

    @GloopParameter("the boolean value of the string")
    @GloopComment(
            "<p>Converts a String to a Boolean throwing an exception if no match found.</p>"
                    + "\n\n"
                    + "<pre>\n"
                    + "  BooleanUtils.toBoolean("
                    + "\"true\", \"true\", \"false\")  = true\n"
                    + "  BooleanUtils.toBoolean("
                    + "\"false\", \"true\", \"false\") = false\n"
                    + "</pre>")
    @Generated(methodClass = BooleanUtils.class)
    public static boolean toBoolean(
            @GloopParameter("the String to check")
            final String text,
            @GloopParameter("the String to match for {@code true} "
                    + "(case sensitive), may be {@code null}")
            final String trueString,
            @GloopParameter("the String to match for {@code false} "
                    + "(case sensitive), may be {@code null}")
            final String falseString) {
        return BooleanUtils.toBoolean(text, trueString, falseString);
    }

    @GloopParameter(
            "{@code 'true'}, {@code 'false'}, or {@code null}")
    @GloopComment(
            "<p>Converts a Boolean to a String returning {@code 'true'},"
                    + "\n"
                    + "{@code 'false'}, or {@code null}.</p>"
                    + "\n\n"
                    + "<pre>\n"
                    + "  BooleanUtils.toStringTrueFalse(Boolean.TRUE)  = \"true\"\n"
                    + "  BooleanUtils.toStringTrueFalse(Boolean.FALSE) = "
                    + "\"false\"\n"
                    + "  BooleanUtils.toStringTrueFalse(null)          = "
                    + "null;\n"
                    + "</pre>")
    @Generated(methodClass = BooleanUtils.class)
    public static String toStringTrueFalse(
            @GloopParameter("the Boolean to check")
            final Boolean value) {
        return BooleanUtils.toStringTrueFalse(value);
    }

    @GloopParameter(
            "{@code 'on'}, {@code 'off'}, or {@code null}")
    @GloopComment(
            "<p>Converts a Boolean to a String returning {@code 'on'},"
                    + "\n"
                    + "{@code 'off'}, or {@code null}.</p>"
                    + "\n\n"
                    + "<pre>\n"
                    + "  BooleanUtils.toStringOnOff(Boolean.TRUE)  = \"on\"\n"
                    + "  BooleanUtils.toStringOnOff(Boolean.FALSE) = \"off\"\n"
                    + "  BooleanUtils.toStringOnOff(null)          = null;\n"
                    + "</pre>")
    @Generated(methodClass = BooleanUtils.class)
    public static String toStringOnOff(
            @GloopParameter("the Boolean to check")
            final Boolean value) {
        return BooleanUtils.toStringOnOff(value);
    }

    @GloopParameter(
            "{@code 'yes'}, {@code 'no'}, or {@code null}")
    @GloopComment(
            "<p>Converts a Boolean to a String returning {@code 'yes'},"
                    + "\n"
                    + "{@code 'no'}, or {@code null}.</p>"
                    + "\n\n"
                    + "<pre>\n"
                    + "  BooleanUtils.toStringYesNo(Boolean.TRUE)  = \"yes\"\n"
                    + "  BooleanUtils.toStringYesNo(Boolean.FALSE) = \"no\"\n"
                    + "  BooleanUtils.toStringYesNo(null)          = null;\n"
                    + "</pre>")
    @Generated(methodClass = BooleanUtils.class)
    public static String toStringYesNo(
            @GloopParameter("the Boolean to check")
            final Boolean value) {
        return BooleanUtils.toStringYesNo(value);
    }

    @GloopParameter(
            "one of the three input Strings")
    @GloopComment(
            "<p>Converts a Boolean to a String returning one of the input Strings.</p>"
                    + "\n\n"
                    + "<pre>\n"
                    + "  BooleanUtils.toString("
                    + "Boolean.TRUE, \"true\", \"false\", null)   = \"true\"\n"
                    + "  BooleanUtils.toString("
                    + "Boolean.FALSE, \"true\", \"false\", null)  = \"false\"\n"
                    + "  BooleanUtils.toString("
                    + "null, \"true\", \"false\", null)           = null;\n"
                    + "</pre>")
    @Generated(methodClass = BooleanUtils.class)
    public static String toString(
            @GloopParameter("the Boolean to check")
            final Boolean value,
            @GloopParameter(
                    "the String to return if {@code true}, may be {@code null}")
            final String trueString,
            @GloopParameter(
                    "the String to return if {@code false}, may be {@code null}")
            final String falseString,
            @GloopParameter(
                    "the String to return if {@code null}, may be {@code null}")
            final String nullString) {
        return BooleanUtils.toString(value, trueString, falseString, nullString);
    }

    @GloopParameter(
            "{@code 'true'}, {@code 'false'}, or {@code null}")
    @GloopComment(
            "<p>Converts a boolean to a String returning {@code 'true'}"
                    + "\n"
                    + "or {@code 'false'}.</p>"
                    + "\n\n"
                    + "<pre>\n"
                    + "  BooleanUtils.toStringTrueFalse(true)   = \"true\"\n"
                    + "  BooleanUtils.toStringTrueFalse(false)  = \"false\"\n"
                    + "</pre>")
    @Generated(methodClass = BooleanUtils.class)
    public static String toStringTrueFalse(
            @GloopParameter("the Boolean to check")
            final boolean value) {
        return BooleanUtils.toStringTrueFalse(value);
    }

    @GloopParameter(
            "{@code 'on'}, {@code 'off'}, or {@code null}")
    @GloopComment(
            "<p>Converts a boolean to a String returning {@code 'on'}"
                    + "\n"
                    + "or {@code 'off'}.</p>"
                    + "\n\n"
                    + "<pre>\n"
                    + "  BooleanUtils.toStringOnOff(true)   = \"on\"\n"
                    + "  BooleanUtils.toStringOnOff(false)  = \"off\"\n"
                    + "</pre>")
    @Generated(methodClass = BooleanUtils.class)
    public static String toStringOnOff(
            @GloopParameter("the Boolean to check")
            final boolean value) {
        return BooleanUtils.toStringOnOff(value);
    }

    @GloopParameter(
            "{@code 'yes'}, {@code 'no'}, or {@code null}")
    @GloopComment(
            "<p>Converts a boolean to a String returning {@code 'yes'}"
                    + "\n"
                    + "or {@code 'no'}.</p>"
                    + "\n\n"
                    + "<pre>\n"
                    + "  BooleanUtils.toStringYesNo(true)   = \"yes\"\n"
                    + "  BooleanUtils.toStringYesNo(false)  = \"no\"\n"
                    + "</pre>")
    @Generated(methodClass = BooleanUtils.class)
    public static String toStringYesNo(
            @GloopParameter("the Boolean to check")
            final boolean value) {
        return BooleanUtils.toStringYesNo(value);
    }

    @GloopParameter(
            "one of the two input Strings")
    @GloopComment(
            "<p>Converts a boolean to a String returning one of the input Strings.</p>"
                    + "\n\n"
                    + "<pre>\n"
                    + "  BooleanUtils.toString(true, \"true\", \"false\")   = \"true\"\n"
                    + "  BooleanUtils.toString(false, \"true\", \"false\")  = \"false\"\n"
                    + "</pre>")
    @Generated(methodClass = BooleanUtils.class)
    public static String toString(
            @GloopParameter("the Boolean to check")
            final boolean value,
            @GloopParameter(
                    "the String to return if {@code true}, may be {@code null}")
            final String trueString,
            @GloopParameter(
                    "the String to return if {@code false}, may be {@code null}")
            final String falseString) {
        return BooleanUtils.toString(value, trueString, falseString);
    }

    @GloopParameter(
            "{@code true} if the and is successful.")
    @GloopComment(
            "<p>Performs an and on a set of booleans.</p>"
                    + "\n\n"
                    + "<pre>\n"
                    + "  BooleanUtils.and(true, true)         = true\n"
                    + "  BooleanUtils.and(false, false)       = false\n"
                    + "  BooleanUtils.and(true, false)        = false\n"
                    + "  BooleanUtils.and(true, true, false)  = false\n"
                    + "  BooleanUtils.and(true, true, true)   = true\n"
                    + "</pre>")
    @Generated(methodClass = BooleanUtils.class)
    public static boolean and(
            @GloopParameter("an array of {@code boolean}s")
            final boolean... values) {
        return BooleanUtils.and(values);
    }

    @GloopParameter(
            "{@code true} if the and is successful.")
    @GloopComment(
            "<p>Performs an and on an array of Booleans.</p>"
                    + "\n\n"
                    + "<pre>\n"
                    + "  BooleanUtils.and(Boolean.TRUE, Boolean.TRUE)                 = Boolean.TRUE\n"
                    + "  BooleanUtils.and(Boolean.FALSE, Boolean.FALSE)               = Boolean.FALSE\n"
                    + "  BooleanUtils.and(Boolean.TRUE, Boolean.FALSE)                = Boolean.FALSE\n"
                    + "  BooleanUtils.and(Boolean.TRUE, Boolean.TRUE, Boolean.TRUE)   = Boolean.TRUE\n"
                    + "  BooleanUtils.and(Boolean.FALSE, Boolean.FALSE, Boolean.TRUE) = Boolean.FALSE\n"
                    + "  BooleanUtils.and(Boolean.TRUE, Boolean.FALSE, Boolean.TRUE)  = Boolean.FALSE\n"
                    + "</pre>")
    @Generated(methodClass = BooleanUtils.class)
    public static Boolean and(
            @GloopParameter("an array of {@code Boolean}s")
            final Boolean... values) {
        return BooleanUtils.and(values);
    }

    @GloopParameter(
            "{@code true} if the or is successful.")
    @GloopComment(
            "<p>Performs an or on a set of booleans.</p>"
                    + "\n\n"
                    + "<pre>\n"
                    + "  BooleanUtils.or(true, true)          = true\n"
                    + "  BooleanUtils.or(false, false)        = false\n"
                    + "  BooleanUtils.or(true, false)         = true\n"
                    + "  BooleanUtils.or(true, true, false)   = true\n"
                    + "  BooleanUtils.or(true, true, true)    = true\n"
                    + "  BooleanUtils.or(false, false, false) = false\n"
                    + "</pre>")
    @Generated(methodClass = BooleanUtils.class)
    public static boolean or(
            @GloopParameter("an array of {@code boolean}s")
            final boolean... values) {
        return BooleanUtils.or(values);
    }

    @GloopParameter(
            "{@code true} if the or is successful.")
    @GloopComment(
            "<p>Performs an or on an array of Booleans.</p>"
                    + "\n\n"
                    + "<pre>\n"
                    + "  BooleanUtils.or(Boolean.TRUE, Boolean.TRUE)                  = Boolean.TRUE\n"
                    + "  BooleanUtils.or(Boolean.FALSE, Boolean.FALSE)                = Boolean.FALSE\n"
                    + "  BooleanUtils.or(Boolean.TRUE, Boolean.FALSE)                 = Boolean.TRUE\n"
                    + "  BooleanUtils.or(Boolean.TRUE, Boolean.TRUE, Boolean.TRUE)    = Boolean.TRUE\n"
                    + "  BooleanUtils.or(Boolean.FALSE, Boolean.FALSE, Boolean.TRUE)  = Boolean.TRUE\n"
                    + "  BooleanUtils.or(Boolean.TRUE, Boolean.FALSE, Boolean.TRUE)   = Boolean.TRUE\n"
                    + "  BooleanUtils.or(Boolean.FALSE, Boolean.FALSE, Boolean.FALSE) = Boolean.FALSE\n"
                    + "</pre>")
    @Generated(methodClass = BooleanUtils.class)
    public static Boolean or(
            @GloopParameter("an array of {@code Boolean}s")
            final Boolean... values) {
        return BooleanUtils.or(values);
    }

    @GloopParameter(
            "{@code true} if the xor is successful.")
    @GloopComment(
            "<p>Performs an xor on a set of booleans.</p>"
                    + "\n\n"
                    + "<pre>\n"
                    + "  BooleanUtils.xor(true, true)   = false\n"
                    + "  BooleanUtils.xor(false, false) = false\n"
                    + "  BooleanUtils.xor(true, false)  = true\n"
                    + "  BooleanUtils.xor(true, true)   = false\n"
                    + "  BooleanUtils.xor(false, false) = false\n"
                    + "  BooleanUtils.xor(true, false)  = true\n"
                    + "</pre>")
    @Generated(methodClass = BooleanUtils.class)
    public static boolean xor(
            @GloopParameter("an array of {@code boolean}s")
            final boolean... values) {
        return BooleanUtils.xor(values);
    }

    @GloopParameter(
            "{@code true} if the xor is successful.")
    @GloopComment(
            "<p>Performs an xor on an array of Booleans.</p>"
                    + "\n\n"
                    + "<pre>\n"
                    + "  BooleanUtils.xor(new Boolean[] { Boolean.TRUE, Boolean.TRUE })   = Boolean.FALSE\n"
                    + "  BooleanUtils.xor(new Boolean[] { Boolean.FALSE, Boolean.FALSE }) = Boolean.FALSE\n"
                    + "  BooleanUtils.xor(new Boolean[] { Boolean.TRUE, Boolean.FALSE })  = Boolean.TRUE\n"
                    + "</pre>")
    @Generated(methodClass = BooleanUtils.class)
    public static Boolean xor(
            @GloopParameter("an array of {@code Boolean}s")
            final Boolean... values) {
        return BooleanUtils.xor(values);
    }

    @GloopParameter(
            "the value {@code 0} if {@code x == y};\n        "
                    + "a value less than {@code 0} if {@code !x && y}; and\n        "
                    + "a value greater than {@code 0} if {@code x && !y}")
    @GloopComment(
            "<p>Compares two {@code boolean} values. This is the same "
                    + "functionality as provided in Java 7.</p>")
    @Generated(methodClass = BooleanUtils.class)
    public static int compare(
            @GloopParameter("the first {@code boolean} to compare")
            final boolean first,
            @GloopParameter("the second {@code boolean} to compare")
            final boolean second) {
        return BooleanUtils.compare(first, second);
    }
}
