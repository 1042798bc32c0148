/*
 * Unchecked counterpart with the same SpringMessage handling, implementing MessageSourceResolvable
 * so a Spring MessageSource can resolve its codes, arguments and default text. When the plain
 * Throwable message is empty, getMessage uses the SpringMessage default, and getDefaultMessage
 * falls back the other way. The deprecated fluent setters rebuild springMessage and keep the parts
 * they don't replace, so calls can be chained in any order.
 */
package io.toro.integrate.core.exception;

import io.toro.integrate.StringMethods;
import io.toro.integrate.core.util.SpringMessage;

import org.springframework.context.MessageSourceResolvable;

public class ToroRuntimeException extends RuntimeException implements MessageSourceResolvable {
    private SpringMessage springMessage;

    public ToroRuntimeException() {
    }

    public ToroRuntimeException(String message) {
        super(message);
    }

    public ToroRuntimeException(String message, Object... args) {
        // String.format runs at construction, so a mismatched pattern throws
        // IllegalFormatException instead of returning the exception.
        super(String.format(message, args));
    }

    public ToroRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }

    public ToroRuntimeException(String message, Throwable cause, Object... args) {
        super(String.format(message, args), cause);
    }

    public ToroRuntimeException(Throwable cause) {
        super(cause);
    }

    public ToroRuntimeException(SpringMessage springMessage) {
        // The SpringMessage default becomes the Throwable message; a null argument throws
        // NullPointerException.
        super(springMessage.getDefaultMessage());
        this.springMessage = springMessage;
    }

    @Override
    public String getMessage() {
        String message = super.getMessage();

        // No recursion arises, because getDefaultMessage calls super.getMessage directly.
        if(StringMethods.isEmpty(message)) message = getDefaultMessage();

        return message;
    }

    @Deprecated
    public ToroRuntimeException setMessageResolverArguments(String[] messageCode, Object[] messageArgs, String defaultMessage) {
        // Replaces any earlier springMessage outright rather than merging with it.
        this.springMessage = SpringMessage.of(messageCode, messageArgs)
                .orElse(defaultMessage);

        return this;
    }

    public void setSpringMessage(SpringMessage springMessage) {
        this.springMessage = springMessage;
    }

    @Deprecated
    public ToroRuntimeException setMessageArgs(Object... messageArgs) {
        // Keeps the current codes and default text; when nothing was set yet, it starts from an
        // empty code array with the given arguments.
        this.springMessage = springMessage != null ?
                SpringMessage.of(springMessage.getCodes(), messageArgs)
                        .orElse(springMessage.getDefaultMessage()) :
                SpringMessage.of(new String[0], messageArgs);

        return this;
    }

    @Deprecated
    public ToroRuntimeException setMessageCode(String... messageCode) {
        // Keeps the current arguments and default text, changing only the codes.
        this.springMessage = springMessage != null ?
                SpringMessage.of(messageCode, springMessage.getArguments())
                        .orElse(springMessage.getDefaultMessage()) :
                SpringMessage.of(messageCode);

        return this;
    }

    @Override
    public String[] getCodes() {
        return springMessage != null ? springMessage.getCodes() : null;
    }

    @Override
    public Object[] getArguments() {
        return springMessage != null ? springMessage.getArguments() : null;
    }

    @Override
    public String getDefaultMessage() {
        // Prefers non-empty SpringMessage default text, otherwise returns the message passed to
        // the constructor, which may be null.
        return springMessage != null && !StringMethods.isEmpty(springMessage.getDefaultMessage()) ?
                springMessage.getDefaultMessage() :
                super.getMessage();
    }

    @Deprecated
    public ToroRuntimeException setDefaultMessage(String defaultMessage) {
        this.springMessage = springMessage != null ?
                SpringMessage.of(springMessage.getCodes(), springMessage.getArguments())
                        .orElse(defaultMessage) :
                SpringMessage.of(new String[0])
                        .orElse(defaultMessage);

        return this;
    }
}
