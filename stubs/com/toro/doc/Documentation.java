// Stand-in for the maker's documentation module (com.toro.doc), which is not in this repository:
// the documentation of a service.
package com.toro.doc;

public interface Documentation {
}
