// Stand-in for the maker's workflow module (io.toro.fluxengine), which is not in this repository:
// what the engine needs of the server that runs it: the package a new flux belongs to, the text
// of a flux's definition, and running a state's service.
package io.toro.fluxengine.service;

import java.util.Map;

public interface FluxHost {

    /** @return the package of the caller that starts a flux */
    String currentPackage();

    /** @return the definition (JSON) of the flux in the package, or null when it has none */
    String readDefinition(String packageName, String fluxName);

    /** Runs a service of the package with the input and answers its result. */
    Object invoke(String packageName, String service, Map<String, Object> input) throws Exception;
}
