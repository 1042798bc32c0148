/*
 * Checks that an ObjectMapper with ESBJacksonModule registered writes a GloopObject as the JSON it
 * was parsed from, keeping its keys and array order, and writes a Groovy Expando as an object of
 * its properties.
 */
package io.toro.integrate.core.jackson;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.ObjectMapper;

import groovy.util.Expando;

import io.toro.gloop.object.property.GloopObject;

import java.util.Collections;

import org.junit.jupiter.api.Test;

class ESBJacksonModuleTest {

    @Test
    void modelInsideABeanIsWrittenAsItsJson() throws Exception {
        ObjectMapper mapper = new ObjectMapper().registerModule(new ESBJacksonModule());
        // The model sits inside a map, so the module's serializer must also apply to nested
        // values, not only to the root object.
        Object bean = Collections.singletonMap("model", GloopObject.fromJson("{\"a\":[1,2],\"b\":\"x\"}"));

        assertEquals("{\"model\":{\"a\":[1,2],\"b\":\"x\"}}", mapper.writeValueAsString(bean));
    }

    @Test
    void anExpandoIsWrittenAsItsProperties() throws Exception {
        ObjectMapper mapper = new ObjectMapper().registerModule(new ESBJacksonModule());

        assertEquals("{\"colour\":\"red\"}", mapper.writeValueAsString(new Expando(Collections.singletonMap("colour", "red"))));
    }
}
