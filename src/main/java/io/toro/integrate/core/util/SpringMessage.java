package io.toro.integrate.core.util;

import java.util.Objects;

import org.springframework.context.MessageSourceResolvable;

/**
 * Holds message codes, arguments and an optional fallback text for a Spring MessageSource, which
 * tries the codes in order.
 */
public final class SpringMessage implements MessageSourceResolvable {

    private String[] codes;
    private Object[] arguments;
    private String defaultMessage;

    private SpringMessage(String[] codes, Object... arguments) {
        this.codes = codes;
        this.arguments = arguments;
    }

    /**
     * Create a MessageSourceResolvable for the given codes and arguments.
     *
     * @param codes     the codes to be used to resolve this message
     * @param arguments the array of arguments that will be used to populate any parameters within the message
     */
    public static SpringMessage of(String[] codes, Object... arguments) {
        // codes must not be null, while arguments may be empty or null.
        return new SpringMessage(Objects.requireNonNull(codes), arguments);
    }

    /**
     * Create a MessageSourceResolvable for the given codes.
     *
     * @param codes the codes to be used to resolve this message
     */
    public static SpringMessage of(String[] codes) {
        // Passing an empty array picks the varargs overload; calling of(codes) alone would call
        // this method again.
        return of(codes, new Object[0]);
    }

    /**
     * Create a MessageSourceResolvable for the given code.
     *
     * @param codes     the codes to be used to resolve this message
     */
    public static SpringMessage of(String codes) {
        return of(new String[] {Objects.requireNonNull(codes)}, new Object[0]);
    }

    /**
     * Create a MessageSourceResolvable for the given code and arguments.
     *
     * @param codes     the code to be used to resolve this message
     * @param arguments the array of arguments that will be used to populate any parameters within the message
     */
    public static SpringMessage of(String codes, Object... arguments) {
        return of(new String[] {Objects.requireNonNull(codes)}, arguments);
    }

    /**
     * Changes and returns this same instance, so every holder sees the fallback. A null value
     * means there is no default text.
     */
    public SpringMessage orElse(String defaultMessage) {
        this.defaultMessage = defaultMessage;
        return this;
    }

    @Override
    public String[] getCodes() {
        // Returns the held array itself, so changes made by a caller show up in this message.
        return this.codes;
    }

    @Override
    public Object[] getArguments() {
        return this.arguments;
    }

    @Override
    public String getDefaultMessage() {
        return defaultMessage;
    }
}
