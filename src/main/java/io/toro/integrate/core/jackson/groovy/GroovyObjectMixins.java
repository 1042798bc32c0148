/*
 * Mix-in for Groovy objects: it hides the metaclass and metaPropertyValues, and exposes
 * getProperties() as flat JSON fields.
 */
package io.toro.integrate.core.jackson.groovy;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;

import groovy.lang.MetaClass;

import java.util.List;
import java.util.Map;

public interface GroovyObjectMixins {
	@JsonIgnore
	public MetaClass getMetaClass();

	@JsonIgnore
	public List getMetaPropertyValues();

	@JsonAnyGetter
	public Map getProperties();

	@JsonAnySetter
	public void setProperty(String name, Object value);

	/**
	 * Both setProperty and propertyMissing are marked as any-setters to catch unknown incoming
	 * fields.
	 */
	@JsonAnySetter
	public void propertyMissing(String name, Object value);
}
