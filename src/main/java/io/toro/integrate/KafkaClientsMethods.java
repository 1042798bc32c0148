package io.toro.integrate;

import io.toro.ast.docs.annotation.AutoDocs;
import io.toro.gloop.annotation.GloopComment;
import io.toro.gloop.annotation.GloopObjectParameter;
import io.toro.gloop.annotation.GloopParameter;

import java.util.Properties;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerConfig;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.serialization.ByteBufferSerializer;
import org.apache.kafka.common.serialization.BytesSerializer;
import org.apache.kafka.common.serialization.DoubleSerializer;
import org.apache.kafka.common.serialization.FloatSerializer;
import org.apache.kafka.common.serialization.IntegerSerializer;
import org.apache.kafka.common.serialization.LongSerializer;
import org.apache.kafka.common.serialization.Serializer;
import org.apache.kafka.common.serialization.ShortSerializer;
import org.apache.kafka.common.serialization.StringSerializer;

/**
 * Functions to create Kafka producers and send records with them.
 */
@AutoDocs(classes = {})
public final class KafkaClientsMethods {
    // Each constant name must match an entry in the choices arrays on the createProducer
    // parameters, because those strings are how callers pick a serializer. Adding a constant means
    // adding it to every choices list.
    enum SerializerClass {
        BYTES(BytesSerializer.class),
        BYTE_BUFFER(ByteBufferSerializer.class),
        DOUBLE(DoubleSerializer.class),
        FLOAT(FloatSerializer.class),
        INTEGER(IntegerSerializer.class),
        LONG(LongSerializer.class),
        SHORT(ShortSerializer.class),
        STRING(StringSerializer.class);

        /**
         * This holds a Class object rather than a class name. Kafka's serializer settings accept
         * either form.
         */
        private final Class<? extends Serializer> clazz;

        SerializerClass(Class<? extends Serializer> clazz) {
            this.clazz = clazz;
        }
    }
    /**
     * Creates a {@link KafkaProducer producer} using the provided {@link ProducerConfig configuration}. It is used for
     * publishing messages.
     *
     * @param bootstrapServers  comma-separated values of host/port pairs to use for establishing initial connection to
     *                          the Kafka cluster
     * @param keySerializer     {@link SerializerClass serializer} for key;
     * @param valueSerializer   {@link SerializerClass serializer} for value;
     * @param producerConfigs   key-value pairs producer configs; valid configurations are documented <a
     *                          href="http://kafka.apache.org/documentation.html#producerconfigs">here</a>
     * @return {@link KafkaProducer} the producer
     */
    @GloopComment("Creates a {@link KafkaProducer producer} using the provided {@link ProducerConfig configuration}. " +
            "It is used for\n" +
            "publishing messages.")
    @GloopObjectParameter("producer{\nproducer:object:KafkaProducer object\n}")
    public static @GloopParameter("{@link KafkaProducer} the producer") KafkaProducer createProducer(
        @GloopParameter(
            value = "comma-separated values of host/port pairs to use for establishing initial connection to\n" +
                "                        the Kafka cluster",
            defaultValue = "localhost:9092"
        ) String bootstrapServers,
        @GloopParameter(
            value = "{@link SerializerClass serializer} for key;",
            choices = {"BYTES", "BYTE_BUFFER", "DOUBLE", "FLOAT", "INTEGER", "LONG", "SHORT", "STRING"},
            defaultValue = "STRING"
        ) SerializerClass keySerializer,
        @GloopParameter(
            value = "{@link SerializerClass serializer} for value;",
            choices = {"BYTES", "BYTE_BUFFER", "DOUBLE", "FLOAT", "INTEGER", "LONG", "SHORT", "STRING"},
            defaultValue = "STRING"
        ) SerializerClass valueSerializer,
        @GloopParameter(
            "key-value pairs producer configs; valid configurations are documented <a\n" +
                "                        href=\"http://kafka.apache.org/documentation.html#producerconfigs\">here</a>"
        ) Properties producerConfigs
    ) {
            // The defaults go in first and producerConfigs is copied over them afterwards, so any
            // entry there wins. For example, a key.serializer entry replaces the keySerializer
            // choice, and a bootstrap.servers entry replaces bootstrapServers, such as
            // "localhost:9092" becoming "a:9092,b:9092".
            Properties props = new Properties();
            // Properties rejects null values, so a null bootstrapServers throws a
            // NullPointerException here before any producer exists.
            props.put(ProducerConfig.BOOTSTRAP_SERVERS_CONFIG, bootstrapServers);
            // A null keySerializer or valueSerializer fails on this field access, also before the
            // producer is built.
            props.put(ProducerConfig.KEY_SERIALIZER_CLASS_CONFIG, keySerializer.clazz);
            props.put(ProducerConfig.VALUE_SERIALIZER_CLASS_CONFIG, valueSerializer.clazz);
            // With null configs the producer gets only these three settings, and Kafka's own
            // defaults cover the rest.
            if (producerConfigs != null) {
                // putAll copies only the entries held directly in producerConfigs. Values
                // reachable only through its defaults chain are not carried over.
                props.putAll(producerConfigs);
            }
            // The producer is returned open and the caller owns it. It must be closed to flush
            // pending records and stop its network thread.
            return new KafkaProducer<>(props);
    }

    /**
     * Creates a {@link KafkaProducer producer}. It is used for publishing messages.
     *
     * @param bootstrapServers  comma-separated values of host/port pairs to use for establishing initial connection to
     *                          the Kafka cluster
     * @param keySerializer     {@link SerializerClass serializer} for key;
     * @param valueSerializer   {@link SerializerClass serializer} for value;
     * @return {@link KafkaProducer} the producer
     */
    @GloopComment("Creates a {@link KafkaProducer producer}. " +
            "It is used for publishing messages.")
    public static @GloopParameter("{@link KafkaProducer} the producer") KafkaProducer createProducer(
        @GloopParameter(
            value = "comma-separated values of host/port pairs to use for establishing initial connection to\n" +
                "                        the Kafka cluster",
            defaultValue = "localhost:9092"
        ) String bootstrapServers,
        @GloopParameter(
            value = "{@link SerializerClass serializer} for key;",
            choices = {"BYTES", "BYTE_BUFFER", "DOUBLE", "FLOAT", "INTEGER", "LONG", "SHORT", "STRING"},
            defaultValue = "STRING"
        ) SerializerClass keySerializer,
        @GloopParameter(
            value = "{@link SerializerClass serializer} for value;",
            choices = {"BYTES", "BYTE_BUFFER", "DOUBLE", "FLOAT", "INTEGER", "LONG", "SHORT", "STRING"},
            defaultValue = "STRING"
        ) SerializerClass valueSerializer
    ) {
        // Passing null means no overrides, so the producer gets exactly the three settings built
        // from these arguments.
        return createProducer(bootstrapServers, keySerializer, valueSerializer, null);
    }

    /**
     * Creates a {@link KafkaProducer producer}. It is used for publishing messages.
     *
     * @param bootstrapServers  comma-separated values of host/port pairs to use for establishing initial connection to
     *                          the Kafka cluster
     * @param keySerializer     serializer class for key that
     *                          implements {@link org.apache.kafka.common.serialization.Serializer}
     * @param valueSerializer   serializer class for value that
     *                          implements {@link org.apache.kafka.common.serialization.Serializer}
     * @return {@link KafkaProducer} the producer
     */
    @GloopComment("Creates a {@link KafkaProducer producer}. " +
            "It is used for publishing messages.")
    public static @GloopParameter("{@link KafkaProducer} the producer") KafkaProducer createProducer(
        @GloopParameter(
            value = "comma-separated values of host/port pairs to use for establishing initial connection to\n" +
                "                        the Kafka cluster",
            defaultValue = "localhost:9092"
        ) String bootstrapServers,
        @GloopParameter(
            "serializer class for key that\n" +
            "                        implements {@link org.apache.kafka.common.serialization.Serializer}"
        ) Class<? extends Serializer> keySerializer,
        @GloopParameter(
            "serializer class for value that\n" +
            "                        implements {@link org.apache.kafka.common.serialization.Serializer}"
        ) Class<? extends Serializer> valueSerializer
    ) {
        // these entries override the BYTES placeholders passed below
        Properties props = new Properties();
        // Both classes go into the override map, so they always win over the defaults. A null
        // class fails here because Properties rejects null values.
        props.put(ProducerConfig.KEY_SERIALIZER_CLASS_CONFIG, keySerializer);
        props.put(ProducerConfig.VALUE_SERIALIZER_CLASS_CONFIG, valueSerializer);
        return createProducer(bootstrapServers, SerializerClass.BYTES, SerializerClass.BYTES, props);
    }

    /**
     * Creates a {@link KafkaProducer producer} using the provided {@link ProducerConfig configuration}. It is used for
     * publishing messages.
     *
     * @param bootstrapServers  comma-separated values of host/port pairs to use for establishing initial connection to
     *                          the Kafka cluster
     * @param producerConfigs   key-value pairs producer configs; valid configurations are documented <a
     *                          href="http://kafka.apache.org/documentation.html#producerconfigs">here</a>
     * @return {@link KafkaProducer} the producer
     */
    @GloopComment("Creates a {@link KafkaProducer producer} using the provided {@link ProducerConfig configuration}. " +
            "It is used for\n" +
            "publishing messages.")
    public static @GloopParameter("{@link KafkaProducer} the producer") KafkaProducer createProducer(
        @GloopParameter(
            value = "comma-separated values of host/port pairs to use for establishing initial connection to\n" +
                "                        the Kafka cluster",
            defaultValue = "localhost:9092"
        ) String bootstrapServers,
        @GloopParameter(
            "key-value pairs producer configs; valid configurations are documented <a\n" +
                "                        href=\"http://kafka.apache.org/documentation.html#producerconfigs\">here</a>"
        ) Properties producerConfigs
    ) {
        // Unless producerConfigs sets key.serializer or value.serializer, both sides use
        // BytesSerializer. Records sent later must then carry Bytes keys and values, or
        // serialization fails at send time rather than here.
        return createProducer(bootstrapServers, SerializerClass.BYTES, SerializerClass.BYTES, producerConfigs);
    }

    /**
     * Asynchronously send a record to a topic.
     *
     * @param producer          the {@link KafkaProducer producer} object
     * @param topic             the topic the message will be appended to
     * @param key               the key that will be included in the message
     * @param value             the record contents
     */
    @GloopComment("Asynchronously send a record to a topic.")
    public static void send(
        @GloopParameter("the {@link KafkaProducer producer} object") KafkaProducer<Object, Object> producer,
        @GloopParameter("the topic the message will be appended to") String topic,
        @GloopParameter("the key that will be included in the message") Object key,
        @GloopParameter("the record contents") Object value
    ) {
        // The returned Future is dropped, so broker-side failures never reach the caller. A key or
        // value whose type does not fit the configured serializer still fails inside this call. A
        // null key leaves the partition choice to the producer.
        producer.send(new ProducerRecord<>(topic, key, value));
    }

    /**
     * Asynchronously send a record to a topic.
     *
     * @param producer          the {@link KafkaProducer producer} object
     * @param topic             the topic the message will be appended to
     * @param partition         the partition to which the record should be sent
     * @param key               the key that will be included in the message
     * @param value             the record contents
     */
    @GloopComment("Asynchronously send a record to a topic.")
    public static void send(
        @GloopParameter("the {@link KafkaProducer producer} object") KafkaProducer<Object, Object> producer,
        @GloopParameter("the topic the message will be appended to") String topic,
        @GloopParameter("the partition to which the record should be sent") int partition,
        @GloopParameter("the key that will be included in the message") Object key,
        @GloopParameter("the record contents") Object value
    ) {
        // The int is boxed into the record's partition. A negative number makes the ProducerRecord
        // constructor throw IllegalArgumentException, and the partition must exist in the topic.
        producer.send(new ProducerRecord<>(topic, partition, key, value));
    }
}
