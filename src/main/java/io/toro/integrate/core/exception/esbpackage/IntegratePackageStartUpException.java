/*
 * Wraps the collected ESBPackageErrors of a failed package start-up so that callers can still read
 * them after catching.
 */
package io.toro.integrate.core.exception.esbpackage;

import io.toro.integrate.core.esbpackage.model.ESBPackageErrors;

public class IntegratePackageStartUpException extends IntegratePackageException {
    private final ESBPackageErrors errors;

    public IntegratePackageStartUpException(ESBPackageErrors errors) {
        // The message is the errors' toString(), so errors must be non-null: a null argument fails
        // here before the field is assigned.
        super(errors.toString());
        this.errors = errors;
    }

    public ESBPackageErrors getErrors() {
        return errors;
    }

    @Override
    public String getMessage() {
        return super.getMessage();
    }

}
