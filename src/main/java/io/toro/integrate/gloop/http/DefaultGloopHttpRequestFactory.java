/*
 * Turns a Request into an Apache HttpRequest in one pass: method and URI, headers, body bytes,
 * then the redirect and timeout settings.
 */
package io.toro.integrate.gloop.http;

import io.toro.gloop.object.GloopObjectUtils;
import io.toro.gloop.object.GloopXml;
import io.toro.gloop.object.property.GloopModel;

import java.nio.charset.StandardCharsets;

import org.apache.http.HttpRequest;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.entity.ByteArrayEntity;

/**
 * Makes the HTTP request of a request model: a model body is sent as XML when the content type is
 * XML or SOAP, else as JSON; text and bytes as they are, with their length.
 */
public class DefaultGloopHttpRequestFactory implements GloopHttpRequestFactory {

    @Override
    public HttpRequest create(Request request) {
        RequestBuilder builder = RequestBuilder.create(request.getMethod()).setUri(request.getUri());
        request.getHeaders().forEach(builder::addHeader);
        String contentType = request.getContentType();
        if (contentType != null) {
            // setHeader runs after the headers were added, so the content type replaces any
            // Content-Type among them.
            builder.setHeader("Content-Type", contentType);
        }
        Object body = request.getBody();
        if (body != null) {
            byte[] bytes;
            if (body instanceof byte[]) {
                bytes = (byte[]) body;
            } else if (body instanceof GloopModel) {
                // The check is a case-sensitive substring: text/xml and application/soap+xml give
                // XML, while application/json or a missing type gives JSON.
                boolean xml = contentType != null && contentType.contains("xml");
                bytes = (xml ? GloopXml.toXml((GloopModel) body) : GloopObjectUtils.toJson((GloopModel) body)).getBytes(StandardCharsets.UTF_8);
            } else {
                // Any other object is sent as the UTF-8 bytes of its toString.
                bytes = body.toString().getBytes(StandardCharsets.UTF_8);
            }
            // ByteArrayEntity knows its length, so Content-Length is sent.
            builder.setEntity(new ByteArrayEntity(bytes));
        }
        Config config = request.getConfig();
        // The timeouts are narrowed from long to int by a cast.
        builder.setConfig(RequestConfig.custom().setRedirectsEnabled(config.isFollowRedirect()).setMaxRedirects(config.getMaxRedirects())
                .setConnectTimeout((int) config.getConnectTimeout()).setSocketTimeout((int) config.getSocketTimeout()).build());
        return builder.build();
    }
}
