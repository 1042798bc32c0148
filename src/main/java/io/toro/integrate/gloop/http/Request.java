/*
 * Reads an HTTP request model into a value with final fields, filling defaults, and builds such
 * models for callers. fromModel accepts headers and cookies either as models or as plain Java
 * collections, uppercases the method, and falls back to GET and an empty config. The Builder
 * writes into one live model whose headers child is attached when the builder is made, so header
 * calls made later still reach the model that buildModel returns.
 */
package io.toro.integrate.gloop.http;

import io.toro.gloop.object.property.GloopModel;
import io.toro.gloop.object.property.GloopObject;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.http.HttpMethod;

/**
 * An HTTP request as a model {@code io.toro.integrate.http.Request}: {@code uri}, {@code method},
 * {@code headers}, {@code contentType}, {@code body} (a model, text or bytes), {@code cookies} and
 * {@code config}.
 */
public final class Request {

    /**
     * Reference name set on built models; fromModel reads any model without checking it.
     */
    public static final String QUALIFIED_GLOOP_NAME = "io.toro.integrate.http.Request";

    private final URI uri;
    private final String method;
    private final Map<String, String> headers;
    private final String contentType;
    private final Object body;
    private final List<Cookie> cookies;
    private final Config config;

    private Request(URI uri, String method, Map<String, String> headers, String contentType, Object body, List<Cookie> cookies,
            Config config) {
        this.uri = uri;
        this.method = method;
        this.headers = headers;
        this.contentType = contentType;
        this.body = body;
        this.cookies = cookies;
        this.config = config;
    }

    @SuppressWarnings("unchecked")
    public static Request fromModel(GloopModel model) {
        Map<String, String> headers = new LinkedHashMap<>();
        Object headerModel = model.get("headers");
        // Headers may arrive as a model, converted through toJava(false), or as a plain map; each
        // value is stored as its String.valueOf text, and the LinkedHashMap keeps the order they
        // came in.
        if (headerModel instanceof GloopModel || headerModel instanceof Map) {
            Map<String, Object> values = headerModel instanceof GloopModel ? (Map<String, Object>) ((GloopModel) headerModel).toJava(false)
                    : (Map<String, Object>) headerModel;
            values.forEach((name, value) -> headers.put(name, String.valueOf(value)));
        }
        List<Cookie> cookies = new ArrayList<>();
        Object cookieModels = model.get("cookies");
        // Cookies may be a model that wraps the list or the list itself; each element is cast to a
        // model before Cookie.fromModel reads it, and anything that is not a collection leaves the
        // list empty.
        Object elements = cookieModels instanceof GloopModel ? ((GloopModel) cookieModels).getValue() : cookieModels;
        if (elements instanceof Collection) {
            for (Object cookie : (Collection<Object>) elements) {
                cookies.add(Cookie.fromModel((GloopModel) cookie));
            }
        }
        Object config = model.get("config");
        Object method = model.get("method");
        // The uri is required, because URI.create throws on a null or malformed string. A method
        // of "post" becomes "POST", a missing one becomes "GET", and a config that is not a model
        // becomes Config.empty().
        return new Request(URI.create((String) model.get("uri")), method == null ? "GET" : method.toString().toUpperCase(),
                headers, (String) model.get("contentType"), model.get("body"), cookies,
                config instanceof GloopModel ? Config.fromModel((GloopModel) config) : Config.empty());
    }

    public static Builder builder() {
        return new Builder();
    }

    public URI getUri() {
        return uri;
    }

    public String getMethod() {
        return method;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public String getContentType() {
        return contentType;
    }

    /** @return the body: a model, text, bytes, or null */
    public Object getBody() {
        return body;
    }

    public List<Cookie> getCookies() {
        return cookies;
    }

    public Config getConfig() {
        return config;
    }

    /** Builds a request's model. */
    public static final class Builder {

        private final GloopModel model = new GloopModel("request", true);
        private final GloopModel headers = new GloopModel("headers", true);

        private Builder() {
            model.setReference(QUALIFIED_GLOOP_NAME);
            // The headers model is attached here and also kept in a field, so header() writes
            // straight into the child already placed in the request model.
            model.put("headers", headers);
        }

        public Builder method(HttpMethod method) {
            // The enum's name is used, so HttpMethod.POST is stored as "POST".
            return method(method.name());
        }

        public Builder method(String method) {
            model.put("method", method);
            return this;
        }

        public Builder contentType(String contentType) {
            model.put("contentType", contentType);
            return this;
        }

        public Builder header(String name, String value) {
            headers.put(name, value);
            return this;
        }

        public Builder uri(String uri) {
            model.put("uri", uri);
            return this;
        }

        /** The body keeps its own name (a SOAP envelope's, say). */
        public Builder body(GloopModel body) {
            model.addChild(new GloopObject("body", body));
            return this;
        }

        public GloopModel buildModel() {
            // Returns the builder's own model, not a copy, so builder calls made afterwards still
            // change it.
            return model;
        }
    }
}
