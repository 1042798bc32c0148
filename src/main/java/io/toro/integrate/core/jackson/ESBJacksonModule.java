/*
 * Configures how Jackson reads and writes Groovy objects and a few platform types. Mix-ins hide
 * Groovy's meta members and route dynamic properties through any-getter/any-setter. Path accessors
 * are written with Unix separators, GStrings are written as plain text, and Marshallable values
 * are written as their own marshalled output. During setup, two bean modifiers strip the
 * metaPropertyValues property from every Groovy bean, on reading and on writing alike.
 */
package io.toro.integrate.core.jackson;

import com.fasterxml.jackson.databind.BeanDescription;
import com.fasterxml.jackson.databind.DeserializationConfig;
import com.fasterxml.jackson.databind.Module;
import com.fasterxml.jackson.databind.PropertyName;
import com.fasterxml.jackson.databind.SerializationConfig;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.databind.deser.BeanDeserializerBuilder;
import com.fasterxml.jackson.databind.deser.BeanDeserializerModifier;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.ser.BeanPropertyWriter;
import com.fasterxml.jackson.databind.ser.BeanSerializerBuilder;
import com.fasterxml.jackson.databind.ser.BeanSerializerModifier;
import com.fasterxml.jackson.databind.ser.std.ToStringSerializer;

import groovy.lang.GString;
import groovy.lang.GroovyObject;
import groovy.lang.GroovyObjectSupport;
import groovy.util.Expando;

import io.toro.gloop.object.Marshallable;
import io.toro.integrate.core.event.CompilationEvent;
import io.toro.integrate.core.event.ReportEvent;
import io.toro.integrate.core.fs.FileInfo;
import io.toro.integrate.core.jackson.groovy.GroovyObjectMixins;
import io.toro.integrate.core.util.ESBLogger;
import io.toro.integrate.core.jackson.ToStringUnixPathSeparatorSerializer;

import java.nio.file.Path;
import java.util.Iterator;

import org.codehaus.groovy.runtime.GStringImpl;
import org.slf4j.Logger;

public class ESBJacksonModule extends SimpleModule {

	private static final Logger logger = new ESBLogger(ESBJacksonModule.class);

	/**
	 * Package-private, so within the shown code only ESBJacksonProvider.configureObjectMapper
	 * creates it; the mix-ins and serializers recorded here take effect only once a mapper
	 * registers the module.
	 */
	ESBJacksonModule() {
		setMixInAnnotation(GroovyObjectSupport.class, GroovyObjectMixins.class);
		setMixInAnnotation(Expando.class, GroovyObjectMixins.class);

		setMixInAnnotation(FileInfo.class, FileInfoMixin.class);
		setMixInAnnotation(CompilationEvent.class, CompilationEventMixin.class);
		setMixInAnnotation(ReportEvent.class, ReportEventMixin.class);

		// Both GString and its GStringImpl subclass are registered, so interpolated Groovy strings
		// serialize as their toString text instead of as beans.
		addSerializer(GString.class, ToStringSerializer.instance);
		addSerializer(GStringImpl.class, ToStringSerializer.instance);

		// Each Marshallable is handed to GloopObjectSerializer, which emits the object's own
		// marshalled form rather than bean properties.
		addSerializer(Marshallable.class, new GloopObjectSerializer());
	}

	@Override
	public void setupModule(Module.SetupContext context) {
		// The superclass must run first so the mix-ins and serializers from the constructor reach
		// the context before the modifiers are added.
		super.setupModule(context);

		context.addBeanDeserializerModifier(new BeanDeserializerModifier() {
			@Override
			public BeanDeserializerBuilder updateBuilder(DeserializationConfig config, BeanDescription beanDesc, BeanDeserializerBuilder builder) {
				// The check is on the bean class, so non-Groovy beans keep any property that
				// happens to be named metaPropertyValues.
				if (GroovyObject.class.isAssignableFrom(beanDesc.getBeanClass())) {
					//remove groovy metaPropertyValues property from all beans
					builder.removeProperty(new PropertyName("metaPropertyValues"));
				}
				return builder;
			}
		});

		context.addBeanSerializerModifier(new BeanSerializerModifier() {
			@Override
			public BeanSerializerBuilder updateBuilder(SerializationConfig config, BeanDescription beanDesc, BeanSerializerBuilder builder) {
				// BeanSerializerBuilder offers no removal by name, so its writers are scanned and
				// removed through the iterator, which avoids a ConcurrentModificationException.
				if (GroovyObject.class.isAssignableFrom(beanDesc.getBeanClass())) {
					//remove groovy metaPropertyValues property from all beans
					Iterator<BeanPropertyWriter> i = builder.getProperties().iterator();
					while (i.hasNext()) {
						BeanPropertyWriter beanPropertyWriter = i.next();
						if (beanPropertyWriter.getFullName().getSimpleName().equals("metaPropertyValues")) {
							i.remove();
						}
					}
				}
				return builder;
			}
		});
	}

	/**
	 * Each mix-in method matches an accessor on its target type by name and return type, which is
	 * how the serializer annotation attaches to that accessor.
	 */
	interface FileInfoMixin {
		@JsonSerialize(using = ToStringUnixPathSeparatorSerializer.class)
		public Path path();
	}

	interface CompilationEventMixin {
		@JsonSerialize(using = ToStringUnixPathSeparatorSerializer.class)
		public Path file();
	}

	/**
	 * Here the accessor returns a String rather than a Path, but it goes through the same
	 * separator-normalising serializer.
	 */
	interface ReportEventMixin {
		@JsonSerialize(using = ToStringUnixPathSeparatorSerializer.class)
		public String path();
	}

}
