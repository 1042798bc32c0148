// Stand-in for the maker's workflow module (io.toro.fluxengine), which is not in this repository:
// no flux context has the id.
package io.toro.fluxengine.exception;

public class FluxNotFoundException extends Exception {

    public FluxNotFoundException(Long contextId) {
        super("No flux context with the id " + contextId);
    }
}
