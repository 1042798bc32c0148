// Stand-in for the maker's common module (io.toro.common), which is not in this repository:
// one page of results; nothing in this program reads its members.
package io.toro.common.data;

public interface Page<T> {
}
