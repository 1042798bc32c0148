// Stand-in for the maker's data-model module (io.toro.gloop), which is not in this repository:
// an object that writes itself as JSON text.
package io.toro.gloop.object;

import java.io.IOException;

public interface Marshallable {

    String marshall() throws IOException;
}
