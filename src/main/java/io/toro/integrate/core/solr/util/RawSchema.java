package io.toro.integrate.core.solr.util;

import java.util.Collections;
import java.util.Map;

/**
 * Solr schema definition with additional resources.
 *
 */
public final class RawSchema {

	private final String schema;
	/**
	 * May be null; getResources turns null into an empty map.
	 */
	private final Map<String, String> resources;

	public RawSchema(String schema, Map<String, String> resources) {
		this.schema = schema;
		// The map is kept by reference, so later changes made by the caller show through the
		// read-only view.
		this.resources = resources;
	}

	public String getSchema() {
		return schema;
	}

	/**
	 * Unmodifiable map of additional resources and their content
	 *
	 * @return resources if null returns empty map
	 */
	public Map<String, String> getResources() {
		if (resources == null) {
			return Collections.emptyMap();
		}
		return Collections.unmodifiableMap(resources);
	}
}
