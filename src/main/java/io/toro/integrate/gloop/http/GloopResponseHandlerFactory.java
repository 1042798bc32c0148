package io.toro.integrate.gloop.http;

import io.toro.gloop.engine.GloopExecutionContext;
import io.toro.gloop.object.property.GloopModel;

import org.apache.http.client.ResponseHandler;
import org.apache.http.protocol.HttpContext;

/**
 * Interface for factory creating {@link org.apache.http.client.ResponseHandler} able to transform
 * HTTP response into Gloop type ready to be consumed by rest of gloop expression evaluation.
 */
public interface GloopResponseHandlerFactory {

    /**
     * Create gloop object response handler using a new execution context.
     *
     * @param returnType      expected gloop type for actual return object.
     * @param httpContext     HTTP context associated with current HTTP call.
     * @param propagateOn5xx  whether exception is propagated on response status 5xx.
     * @return response handler for parsing and transformation of HTTP response into the Model.
     */
    default ResponseHandler<GloopModel> create(ReturnType returnType, HttpContext httpContext,
                        boolean propagateOn5xx) {
        // Each call gets a new GloopExecutionContext, so the handler shares no execution state
        // with the caller. Implementations only need the four-argument method, and this overload
        // always delegates to it.
        return create(returnType, httpContext, new GloopExecutionContext(), propagateOn5xx);
    }

    /**
     * Create gloop object response handler. Specifically if response object is {@link Response}
     * then full response parsing is executed, if response returns text, simple string body response
     * is provided. In all other cases handler returns "Model" governed by supplied returnType.
     *
     * @param returnType        expected gloop type for actual return object.
     * @param httpContext       HTTP context associated with current HTTP call.
     * @param executionContext  execution context to use.
     * @param propagateOn5xx  whether exception is propagated on response status 5xx.
     * @return response handler for parsing and transformation of HTTP response into the Model.
     */
    ResponseHandler<GloopModel> create(ReturnType returnType, HttpContext httpContext,
                        GloopExecutionContext executionContext, boolean propagateOn5xx);
}
