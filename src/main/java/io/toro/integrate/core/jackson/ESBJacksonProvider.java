/*
 * Hands out a shared, lazily built ObjectMapper and applies one common configuration to any mapper
 * passed in. Each configured mapper is recorded in a static set. When a package is disabled or
 * compiled, the listener walks that set and clears the type, deserializer, introspection and
 * serializer caches of every mapper, so changed classes are introspected again. Private Jackson
 * fields are reached by reflection, and each field handle is looked up once and then kept.
 */
package io.toro.integrate.core.jackson;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.AnnotationIntrospector;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.deser.DeserializerCache;
import com.fasterxml.jackson.databind.introspect.BasicClassIntrospector;
import com.fasterxml.jackson.databind.introspect.JacksonAnnotationIntrospector;
import com.fasterxml.jackson.databind.ser.DefaultSerializerProvider;
import com.fasterxml.jackson.databind.type.TypeFactory;
import com.fasterxml.jackson.databind.util.LRUMap;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.fasterxml.jackson.module.jaxb.JaxbAnnotationIntrospector;

import io.toro.cde.core.CdeModule;
import io.toro.integrate.core.esbpackage.event.PackageEventListener;
import io.toro.integrate.core.esbpackage.model.ESBPackage;
import io.toro.integrate.core.exception.ToroException;
import io.toro.integrate.core.util.PropertiesManager;
import io.toro.integrate.jackson.ModelsJacksonModule;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

public class ESBJacksonProvider implements PackageEventListener, Supplier<ObjectMapper> {
    /**
     * Every mapper that passes through configureObjectMapper is added here, including ones built
     * by callers; nothing in this class ever removes an entry.
     */
    private static final Set<ObjectMapper> objectMappers = new HashSet<ObjectMapper>();
    private static ObjectMapper objectMapper = null;
    /**
     * The reflective handles are filled on first use inside postHandle and shared by every later
     * call and mapper.
     */
    private static Field cacheField;
    private static Field rootDeserializersField;
    private static Field lruMapField;

    @Override
    public ObjectMapper get() {
        return getMapper();
    }

    /**
     * Mutates and returns the same instance. In the introspector pair, Jackson annotations win
     * over JAXB ones when both describe the same member.
     */
    public static ObjectMapper configureObjectMapper(ObjectMapper objectMapper) {
        JacksonAnnotationIntrospector primary = new JacksonAnnotationIntrospector();
        JaxbAnnotationIntrospector secondary = new JaxbAnnotationIntrospector(TypeFactory.defaultInstance());

        AnnotationIntrospector pair = AnnotationIntrospector.pair(primary, secondary);

        objectMapper.setAnnotationIntrospector(pair);

        objectMapper.registerModule(new ModelsJacksonModule());
        objectMapper.registerModule(new ESBJacksonModule());
        objectMapper.registerModule(new JavaTimeModule());
        objectMapper.registerModule(new CdeModule(false));


        objectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        // With DEFAULT_VIEW_INCLUSION off, properties that carry no @JsonView are left out
        // whenever a view is active.
        objectMapper.configure(MapperFeature.DEFAULT_VIEW_INCLUSION, false);

        // Indenting is enabled only for the text "true" in any case; a missing property gives
        // null, and equalsIgnoreCase(null) is false.
        if (("true").equalsIgnoreCase(PropertiesManager.getProperty("marshaller.pretty.print"))) {
            objectMapper.configure(SerializationFeature.INDENT_OUTPUT, true);
        }

        // Recorded so that postHandle can later flush this mapper's caches.
        objectMappers.add(objectMapper);

        return objectMapper;
    }

    public static ObjectMapper getMapper() {
        if (objectMapper == null) {
            objectMapper = configureObjectMapper(new ObjectMapper());
        }
        return objectMapper;
    }

    @Override
    @Deprecated
    public void postHandle(ESBPackage esbPackage, io.toro.integrate.core.ipackage.Package.Event packageEvent)
            throws ToroException {

        // Any other package event leaves the caches untouched.
        if (packageEvent == io.toro.integrate.core.ipackage.Package.Event.DISABLED
                || packageEvent == io.toro.integrate.core.ipackage.Package.Event.COMPILED) {
            for (ObjectMapper jm : objectMappers) {
                jm.getTypeFactory().clearCache();

                // If the lookup fails, the field stays null and the get below throws a
                // NullPointerException, which its own catch absorbs, so the remaining cache steps
                // still run.
                if (cacheField == null) {
                    try {
                        cacheField = DeserializationContext.class.getDeclaredField("_cache");
                        cacheField.setAccessible(true);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                try {
                    // The mapper's DeserializationContext keeps its DeserializerCache in the
                    // private _cache field; flushing it drops deserializers built for older class
                    // versions.
                    DeserializerCache deserializerCache = (DeserializerCache) cacheField.get(jm.getDeserializationContext());
                    deserializerCache.flushCachedDeserializers();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                if (rootDeserializersField == null) {
                    try {
                        rootDeserializersField = ObjectMapper.class.getDeclaredField("_rootDeserializers");
                        rootDeserializersField.setAccessible(true);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                try {
                    // _rootDeserializers caches the deserializers for top-level value types;
                    // clearing it forces them to be rebuilt.
                    Map map = (Map) rootDeserializersField.get(jm);
                    map.clear();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                if (lruMapField == null) {
                    try {
                        lruMapField = BasicClassIntrospector.class.getDeclaredField("_cachedFCA");
                        lruMapField.setAccessible(true);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                try {
                    // _cachedFCA is the class introspector's LRU cache of annotation data, read
                    // here from the serialization config's introspector.
                    LRUMap lruMap = (LRUMap) lruMapField.get(jm.getSerializationConfig().getClassIntrospector());
                    lruMap.clear();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                // The serializer cache can only be flushed through DefaultSerializerProvider, so
                // other provider types keep their cached serializers.
                if (jm.getSerializerProvider() instanceof DefaultSerializerProvider) {
                    ((DefaultSerializerProvider) jm.getSerializerProvider()).flushCachedSerializers();
                }
            }
        }
    }
}
