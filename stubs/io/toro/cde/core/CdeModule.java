// Stand-in for the maker's development-environment module (io.toro.cde), which is not in this
// repository: the Jackson module the object mappers register; it adds no serializers here.
package io.toro.cde.core;

import com.fasterxml.jackson.databind.module.SimpleModule;

public class CdeModule extends SimpleModule {

    public CdeModule(boolean registerAll) {
        super("CdeModule");
    }
}
