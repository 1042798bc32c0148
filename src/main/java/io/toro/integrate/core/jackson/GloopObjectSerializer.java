/*
 * Serializes Marshallable objects by writing the string from their own marshall() method straight
 * into the JSON output.
 */
package io.toro.integrate.core.jackson;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import io.toro.gloop.object.Marshallable;

import java.io.IOException;

public final class GloopObjectSerializer extends StdSerializer<Marshallable> {

    GloopObjectSerializer() {
        super(Marshallable.class);
    }

    @Override
    public void serialize(Marshallable value, JsonGenerator gen, SerializerProvider serializers) throws IOException, JsonProcessingException {
        // Written raw, so Jackson neither quotes nor escapes the marshalled text.
        gen.writeRawValue(value.marshall());
    }

}
