/*
 * Jackson serializer that writes any value as a JSON string made from its toString text after
 * passing it through FilenameUtils.separatorsToUnix.
 */
package io.toro.integrate.core.jackson;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.ToStringSerializer;

import io.toro.integrate.core.util.FilenameUtils;

import java.io.IOException;

public class ToStringUnixPathSeparatorSerializer extends ToStringSerializer {

    /**
     * Method used for serializing as JSON String.
     */
    @Override
    public void serialize(final Object value, final JsonGenerator gen, final SerializerProvider provider) throws IOException {
        // Unlike the inherited ToStringSerializer output, the raw toString text is never written
        // as is; only the converted text reaches the generator.
        gen.writeString(FilenameUtils.separatorsToUnix(value.toString()));
    }

}
