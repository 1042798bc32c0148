/*
 * Unchecked exception for data source failures; the constructor is package-private, so only this
 * package can create it.
 */
package io.toro.integrate.database;

import io.toro.integrate.core.exception.ToroRuntimeException;

@Deprecated
public class DataSourceException extends ToroRuntimeException {
    private static final long serialVersionUID = -8822643977881842653L;

    DataSourceException(String message) {
        super(message);
    }
}
