/*
 * Builds a response handler that turns each HTTP response into a response model through
 * Response.toModel, with the body read in the form the return type asks for.
 */
package io.toro.integrate.gloop.http;

import io.toro.gloop.engine.GloopExecutionContext;
import io.toro.gloop.object.property.GloopModel;

import org.apache.http.client.HttpResponseException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.protocol.HttpContext;

/**
 * Reads a response into its model; a status of 500 or more is thrown when asked.
 */
public class DefaultGloopResponseHandlerFactory implements GloopResponseHandlerFactory {

    @Override
    public ResponseHandler<GloopModel> create(ReturnType returnType, HttpContext httpContext, GloopExecutionContext executionContext,
            boolean propagateOn5xx) {
        return response -> {
            // The status is checked before the body is read, so with propagation on a 503 throws
            // with its status and reason, and the body is never turned into a model.
            if (propagateOn5xx && response.getStatusLine().getStatusCode() >= 500) {
                throw new HttpResponseException(response.getStatusLine().getStatusCode(), response.getStatusLine().getReasonPhrase());
            }
            return Response.toModel(response, returnType);
        };
    }
}
