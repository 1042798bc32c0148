package io.toro.integrate.core.endpoint;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import io.toro.integrate.core.esbpackage.model.ESBPackage;

import java.util.Map;

/**
 * An endpoint of a package: a scheduler, a listener or a bot that calls one of its services.
 * {@link io.toro.integrate.core.esbpackage.model.Endpoint} is its implementation.
 */
@JsonDeserialize(as = EndpointImpl.class)
public interface Endpoint {

    enum Status {
        STOPPED, STARTED, STARTED_WITH_ERROR, PAUSED, ERROR
    }

    enum Event {
        STARTED, STOPPED, ENABLED, DISABLED, SAVED, DELETED
    }

    String getType();

    String getName();

    String getService();

    boolean isEnabled();

    boolean isModifiable();

    Status getStatus();

    Map<String, String> getProperties();

    ESBPackage getPackage();
}
