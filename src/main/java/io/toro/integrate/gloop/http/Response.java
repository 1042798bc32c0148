/*
 * Turns an Apache HttpClient response into a response model holding the status, the reason phrase,
 * every header and, when there is an entity, the body. The body is read once into bytes and then
 * handed out in the form the return type names. Text is decoded with the entity's declared
 * charset, or with UTF-8 when none is declared.
 */
package io.toro.integrate.gloop.http;

import io.toro.gloop.object.GloopXml;
import io.toro.gloop.object.property.GloopModel;
import io.toro.gloop.object.property.GloopObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.entity.ContentType;
import org.apache.http.util.EntityUtils;

/**
 * An HTTP response as a model {@code io.toro.integrate.http.Response}: {@code statusCode},
 * {@code reasonPhrase}, {@code headers} and the {@code body} as the {@link ReturnType} asks.
 */
public final class Response {

    public static final String QUALIFIED_GLOOP_NAME = "io.toro.integrate.http.Response";

    private Response() {
    }

    public static GloopModel toModel(HttpResponse response, ReturnType returnType) throws IOException {
        GloopModel model = new GloopModel("response", true);
        model.setReference(QUALIFIED_GLOOP_NAME);
        model.put("statusCode", response.getStatusLine().getStatusCode());
        model.put("reasonPhrase", response.getStatusLine().getReasonPhrase());
        GloopModel headers = new GloopModel("headers", true);
        for (Header header : response.getAllHeaders()) {
            headers.put(header.getName(), header.getValue());
        }
        model.put("headers", headers);
        // With no entity, the model gets no body property at all.
        if (response.getEntity() != null) {
            byte[] bytes = EntityUtils.toByteArray(response.getEntity());
            ContentType contentType = ContentType.get(response.getEntity());
            // A Content-Type of "text/plain" with no charset, or no Content-Type at all, decodes
            // as UTF-8.
            Charset charset = contentType == null || contentType.getCharset() == null ? StandardCharsets.UTF_8 : contentType.getCharset();
            // Any MIME type containing "xml", such as "text/xml" or "application/soap+xml", counts
            // as XML; only GLOOP_OBJECT reads this flag.
            boolean xml = contentType != null && contentType.getMimeType().contains("xml");
            switch (returnType) {
                case BYTE_ARRAY:
                    model.put("body", bytes);
                    break;
                case INPUT_STREAM:
                    model.put("body", new ByteArrayInputStream(bytes));
                    break;
                case XML_GLOOP_OBJECT:
                    // The XML path parses the raw bytes, so the charset worked out above is not
                    // used here.
                    model.put("body", GloopXml.fromXml(new ByteArrayInputStream(bytes)));
                    break;
                case JSON_GLOOP_OBJECT:
                    model.put("body", GloopObject.fromJson(new String(bytes, charset)));
                    break;
                case GLOOP_OBJECT:
                    model.put("body", xml ? GloopXml.fromXml(new ByteArrayInputStream(bytes)) : GloopObject.fromJson(new String(bytes, charset)));
                    break;
                // STRING, and any constant not listed, decodes the bytes with the charset.
                default:
                    model.put("body", new String(bytes, charset));
            }
        }
        return model;
    }
}
