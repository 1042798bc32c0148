/*
 * Checked exception that can carry a SpringMessage made of codes, arguments and default text,
 * exposed through MessageSourceResolvable so a Spring MessageSource can resolve it. getMessage and
 * getDefaultMessage fall back on each other's source: the plain Throwable message, or the
 * SpringMessage default. The deprecated fluent setters replace springMessage with a new one,
 * carrying over whatever parts they don't change.
 */
package io.toro.integrate.core.exception;

import io.toro.integrate.StringMethods;
import io.toro.integrate.core.util.SpringMessage;

import org.springframework.context.MessageSourceResolvable;

public class ToroException extends Exception implements MessageSourceResolvable {
    private SpringMessage springMessage;

    public ToroException() {
    }

    public ToroException(String message) {
        super(message);
    }

    public ToroException(String message, Object... args) {
        // Arguments are formatted into the message at construction; a pattern that doesn't match
        // them throws IllegalFormatException here.
        super(String.format(message, args));
    }

    public ToroException(String message, Throwable cause) {
        super(message, cause);
    }

    public ToroException(String message, Throwable cause, Object... args) {
        super(String.format(message, args), cause);
    }

    public ToroException(Throwable cause) {
        super(cause);
    }

    public ToroException(SpringMessage springMessage) {
        // A null springMessage throws NullPointerException before any field is set.
        super(springMessage.getDefaultMessage());
        this.springMessage = springMessage;
    }

    @Override
    public String getMessage() {
        String message = super.getMessage();

        // getDefaultMessage reads super.getMessage, not this method, so the two never call each
        // other in a loop.
        if(StringMethods.isEmpty(message)) message = getDefaultMessage();

        return message;
    }

    @Deprecated
    public ToroException setMessageResolverArguments(String[] messageCode, Object[] messageArgs, String defaultMessage) {
        this.springMessage = SpringMessage
                .of(messageCode, messageArgs)
                .orElse(defaultMessage);

        return this;
    }

    public void setSpringMessage(SpringMessage springMessage) {
        this.springMessage = springMessage;
    }

    @Deprecated
    public ToroException setMessageArgs(Object... messageArgs) {
        // Existing codes and default text are kept and only the arguments change; without a prior
        // message, an empty code array is used.
        this.springMessage = springMessage != null ?
                SpringMessage.of(springMessage.getCodes(), messageArgs)
                        .orElse(springMessage.getDefaultMessage()) :
                SpringMessage.of(new String[0], messageArgs);

        return this;
    }

    @Deprecated
    public ToroException setMessageCode(String... messageCode) {
        this.springMessage = springMessage != null ?
                SpringMessage.of(messageCode, springMessage.getArguments())
                        .orElse(springMessage.getDefaultMessage()) :
                SpringMessage.of(messageCode);

        return this;
    }

    @Override
    public String[] getCodes() {
        // Returns null when no SpringMessage was ever set.
        return springMessage != null ? springMessage.getCodes() : null;
    }

    @Override
    public Object[] getArguments() {
        return springMessage != null ? springMessage.getArguments() : null;
    }

    @Override
    public String getDefaultMessage() {
        // Falls back to the Throwable's own message when springMessage is absent or its default
        // text is empty.
        return springMessage != null && !StringMethods.isEmpty(springMessage.getDefaultMessage()) ?
                springMessage.getDefaultMessage() :
                super.getMessage();
    }

    @Deprecated
    public ToroException setDefaultMessage(String defaultMessage) {
        this.springMessage = springMessage != null ?
                SpringMessage.of(springMessage.getCodes(), springMessage.getArguments())
                        .orElse(defaultMessage) :
                SpringMessage.of(new String[0])
                        .orElse(defaultMessage);

        return this;
    }
}
