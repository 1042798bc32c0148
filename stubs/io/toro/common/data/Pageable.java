// Stand-in for the maker's common module (io.toro.common), which is not in this repository:
// which page of results to return; nothing in this program reads its members.
package io.toro.common.data;

public interface Pageable {
}
