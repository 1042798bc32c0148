/*
 * Groups several tracker elements under one internal id so that a single accept call visits them
 * all. Elements sit in a HashSet: elements that are equal by equals are kept once, and the visit
 * order is unspecified. Collectors can be nested, since a collector is itself a TrackerElement.
 */
package io.toro.integrate.tracker.model.jms;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import io.toro.integrate.tracker.model.TrackerElement;
import io.toro.integrate.tracker.model.TrackerVisitor;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class TrackerMessageCollector extends TrackerJMSMessage implements TrackerElement {
    private final String internalId;
    private final Set<TrackerElement> messages;

    private TrackerMessageCollector(String internalId, Set<TrackerElement> messages) {
        this.messages = messages;
        this.internalId = internalId;
    }

    /**
     * Requires a non-empty id and a non-null initial element, otherwise IllegalArgumentException
     * or NullPointerException. Null or empty varargs give an empty set before initial is added.
     * Element ids are never compared with internalId.
     */
    public static TrackerMessageCollector of(String internalId, TrackerElement initial, TrackerElement... elements) {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(internalId), "Internal id must not be empty");
        Preconditions.checkNotNull(initial, "Initial TrackerJMSMessage must not be null");
        Set<TrackerElement> setElements = elements != null && elements.length > 0 ?
                new HashSet<>(Arrays.asList(elements)) : new HashSet<>();
        TrackerMessageCollector collection = new TrackerMessageCollector(internalId, setElements);
        collection.messages.add(initial);
        return collection;
    }

    public static TrackerMessageCollector of(String internalId) {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(internalId), "Internal id must not be empty");
        return new TrackerMessageCollector(internalId, new HashSet<>());
    }

    /**
     * Accepts null without a check. accept would then throw NullPointerException on that entry.
     */
    public TrackerMessageCollector addMessage(TrackerElement message) {
        this.messages.add(message);
        return this;
    }

    /**
     * Returns a copy, so callers cannot add to or remove from the collector through it.
     */
    public Set<TrackerElement> getMessages() {
        return new HashSet<>(this.messages);
    }

    public String getInternalId() {
        return internalId;
    }

    /**
     * Forwards the visitor to each element, so every element dispatches to its own visit overload.
     */
    @Override
    public void accept(TrackerVisitor visitor) {
        for (TrackerElement msg : this.messages) {
            msg.accept(visitor);
        }
    }
}
