// Stand-in for the maker's data-model module (io.toro.gloop), which is not in this repository:
// the checked failure of a model operation, such as a model reference or a flat-file descriptor
// that is not known.
package io.toro.gloop.exception;

public class GloopException extends Exception {

    public GloopException(String message) {
        super(message);
    }
}
