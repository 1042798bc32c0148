/*
 * Reads endpoint JSON whose properties hold a nested object and a repeated key, and checks how
 * values are collected.
 */
package io.toro.integrate.core.web.action.model;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class EndpointPropertiesDeserializerTest {

    @Test
    void nestedObjectsAndRepeatedKeysBecomeValueLists() throws Exception {
        // The key x appears twice. The nested object's values, including the array items, become
        // strings in order (1, then 2 and 3), and the repeated key's 4 is appended to the same
        // list.
        EndpointModel endpoint = new ObjectMapper().readValue(
                "{\"properties\":{\"schedule\":\"repeating:5\",\"x\":{\"k\":1,\"j\":[2,3]},\"x\":4}}",
                EndpointModel.class);

        assertEquals("repeating:5", endpoint.getProperty("schedule"));
        // x now holds a list of values, so getProperty gives null for it, while getPropertyValue
        // returns the list.
        assertEquals(null, endpoint.getProperty("x"));
        assertEquals(Arrays.asList("1", "2", "3", "4"), endpoint.getPropertyValue("x"));
    }
}
