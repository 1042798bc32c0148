/*
 * Reads a JSON object into an insertion-ordered map of endpoint properties, decoding each value
 * with a shared CustomObjectDeserializer created on first use. A repeated field name merges all
 * its values into one list with duplicates removed in first-seen order. An object value is
 * flattened into the elements of its member lists. Reading stops at the first token that is not a
 * field name, normally the closing brace.
 */
package io.toro.integrate.core.web.action.model;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.deser.std.UntypedObjectDeserializer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class EndpointPropertiesDeserializer extends JsonDeserializer<Map<String, Object>> {
	
	/**
	 * Static, so every instance of this class reuses the one instance created by getDeserializer.
	 */
	private static UntypedObjectDeserializer.Vanilla deserializer;
	
	public UntypedObjectDeserializer.Vanilla getDeserializer() {
		if (EndpointPropertiesDeserializer.deserializer == null) {
			EndpointPropertiesDeserializer.deserializer = new CustomObjectDeserializer();
		}
		return EndpointPropertiesDeserializer.deserializer;
	}
	
	@Override
	public Map<String, Object> deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException,
	        JsonProcessingException {
	    
		Map<String, Object> resultObject = new LinkedHashMap<String, Object>();
		String fieldName;
		JsonToken t = jp.getCurrentToken();

		// Accepts a parser positioned either on the object's opening brace or already on its first
		// field name.
		if (t == JsonToken.START_OBJECT) {
			t = jp.nextToken();
		}
		while (t == JsonToken.FIELD_NAME) {
			Object serializedOutput;
			fieldName = jp.getCurrentName();
			t = jp.nextToken();
			// A JSON null is stored as null without calling the untyped deserializer.
			if (t == JsonToken.VALUE_NULL) {
				serializedOutput = null;
			} else {
				serializedOutput = getDeserializer().deserialize(jp, ctxt);
			}
			
			Set<Object> resultSet = new LinkedHashSet<>();
			
			// repeated field names are merged into a single list of values
			if (resultObject.containsKey(fieldName)) {
				Object existingValue = resultObject.get(fieldName);
				if (existingValue instanceof List) {
					resultSet.addAll((ArrayList<Object>) existingValue);
				} else {
					resultSet.add(existingValue);
				}
				if (serializedOutput instanceof List) {
					resultSet.addAll((List<Object>) serializedOutput);
				} else if(serializedOutput instanceof Map){
					mapValue((Map<String, List<Object>>) serializedOutput, resultSet);
				} else { 
					resultSet.add(serializedOutput);
				}			
				// Example: {"a":1,"a":[2,1]} gives a → [1, 2]; the set drops the second 1 while
				// keeping first-seen order.
				serializedOutput = new ArrayList<>(resultSet);		
			} else {
				if (serializedOutput instanceof Map){
					// For a key seen for the first time, an object such as {"x":[1],"y":[2,1]}
					// becomes [1, 2]; mapValue casts each member to a List, so members must be
					// arrays.
					serializedOutput = new ArrayList<>(mapValue((Map<String, List<Object>>) serializedOutput, resultSet));
				}
			}
			resultObject.put(fieldName, serializedOutput);
			// Moves from the value's last token to the next field name or the end of the object,
			// which ends the loop.
			t = jp.nextToken();
		}
		return resultObject;
	}
	
	/**
	 * Adds each element of every member list to resultSet in key order, dropping duplicates, and
	 * returns that same set.
	 */
	private Set<Object> mapValue(Map<String, List<Object>> value, Set<Object> resultSet){
		List<Object> list;
		for (String key: value.keySet()){
			list = value.get(key);
			for (Object obj: list){
				resultSet.add(obj);
			}
		}
		return resultSet;
	}
}
