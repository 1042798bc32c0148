/*
 * A named Jackson module with no content beyond its name "ModelsJacksonModule".
 */
package io.toro.integrate.jackson;

import com.fasterxml.jackson.databind.module.SimpleModule;

/**
 * The Jackson module of the data models, registered on every mapper that ESBJacksonProvider
 * configures; the models need no serializers of their own here.
 */
public class ModelsJacksonModule extends SimpleModule {

    public ModelsJacksonModule() {
        super("ModelsJacksonModule");
    }
}
