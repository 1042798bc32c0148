/*
 * Groovy runtime exception that carries the message for a class name already declared in another
 * source file.
 */
package io.toro.integrate.core.service.impl.groovy.compiler.exception;

import groovy.lang.GroovyRuntimeException;

public class ClassConflictException extends GroovyRuntimeException {
    public ClassConflictException(String message) {
        super(message);
    }
}
