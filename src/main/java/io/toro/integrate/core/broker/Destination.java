package io.toro.integrate.core.broker;

import java.util.Locale;

/**
 * A JMS destination of the broker: a queue or a topic, by name.
 */
public final class Destination {

    public enum Type {
        QUEUE, TOPIC
    }

    private final Type type;
    private final String name;

    private Destination(Type type, String name) {
        this.type = type;
        this.name = name;
    }

    public static Destination create(Type type, String name) {
        return new Destination(type, name);
    }

    /** @param type {@code queue} or {@code topic}, in any case */
    public static Destination create(String type, String name) {
        return create(Type.valueOf(type.toUpperCase(Locale.ROOT)), name);
    }

    /** @return the name with the broker's type prefix, e.g. {@code topic://alerts} */
    public String qualifiedName() {
        return type.name().toLowerCase(Locale.ROOT) + "://" + name;
    }
}
