/*
 * Exposes HTTP and SOAP calls to scripts as static methods backed by Apache HttpClient. A single
 * constructor call stores the request factory, response-handler factory, context factory and
 * client-builder supplier in static fields, and both script methods need that call to have
 * happened first. http turns a request model into one client call: it rebuilds the cookies, picks
 * a redirect strategy, builds a fresh client tied to the execution context, creates the request
 * and its context through the factories, and maps the return options to a response handler. soap
 * wraps header and body models in a SOAP envelope, sets the SOAP 1.1 or 1.2 headers, then hands
 * off to http asking for an XML-parsed GloopObject.
 */
package io.toro.integrate;

import io.toro.gloop.annotation.GloopComment;
import io.toro.gloop.annotation.GloopObjectParameter;
import io.toro.gloop.annotation.GloopParameter;
import io.toro.gloop.engine.GloopExecutionContext;
import io.toro.gloop.object.property.GloopModel;
import io.toro.gloop.object.property.GloopObject;
import io.toro.integrate.core.util.ESBLogger;
import io.toro.integrate.gloop.http.Auth;
import io.toro.integrate.gloop.http.GloopHttpContextFactory;
import io.toro.integrate.gloop.http.GloopHttpRequestFactory;
import io.toro.integrate.gloop.http.GloopResponseHandlerFactory;
import io.toro.integrate.gloop.http.Request;
import io.toro.integrate.gloop.http.ReturnType;
import io.toro.integrate.gloop.http.Trackable;

import java.io.IOException;
import java.net.URI;
import java.util.LinkedList;
import java.util.function.Supplier;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.client.RedirectStrategy;
import org.apache.http.client.ResponseHandler;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.DefaultRedirectStrategy;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.LaxRedirectStrategy;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.protocol.HttpContext;
import org.slf4j.Logger;
import org.springframework.http.HttpMethod;

import static java.util.Objects.nonNull;

/**
 * Common HTTP methods used as an interface to scripts.
 */
@SuppressWarnings("unused")
public final class HttpMethods {

    private static final Logger logger = new ESBLogger(HttpMethods.class);
    /**
     * Gloop document descriptors; the request, auth and trackable ones are used by the parameter
     * annotations below, which is why they must be compile-time constants.
     */
    private static final String REQUEST_META_NAME = "request#io.toro.integrate.http.Request{\n}";
    private static final String RESPONSE_META_NAME = "response#io.toro.integrate.http.Response{\n}";
    private static final String AUTH_META_NAME = "auth#io.toro.integrate.http.Auth{\n}";
    private static final String TRACKABLE_META_NAME = "trackable#io.toro.integrate.tracker.Trackable{\n}";

    /**
     * Shared collaborators written only by the constructor and read by the static methods; until
     * an instance is constructed they are null, so http and soap depend on construction happening
     * first.
     */
    private static GloopHttpRequestFactory requestFactory;
    private static GloopResponseHandlerFactory responseHandlerFactory;
    private static GloopHttpContextFactory httpClientContextFactory;
    private static Supplier<HttpClientBuilder> httpClientBuilder;

    /**
     * Writes to static rather than instance fields, so each new construction replaces the
     * collaborators for every later static call, including calls made through an earlier instance.
     */
    public HttpMethods(GloopHttpRequestFactory requestFactory,
                       GloopResponseHandlerFactory responseHandlerFactory,
                       GloopHttpContextFactory httpClientContextFactory,
                       Supplier<HttpClientBuilder> httpClientBuilder) {
        HttpMethods.requestFactory = requestFactory;
        HttpMethods.responseHandlerFactory = responseHandlerFactory;
        HttpMethods.httpClientContextFactory = httpClientContextFactory;
        HttpMethods.httpClientBuilder = httpClientBuilder;
    }

    /**
     * Runs one request and returns an output model with the handler's result. Cookies and redirect
     * handling come from the request model. The client comes from the supplier, and the
     * HttpContext from the auth, host and tracking models. returnAs and responseType pick the
     * handler that turns the response into a GloopModel.
     */
    @GloopObjectParameter("output{\nresponse#io.toro.integrate.http.Response{\n}\n}")
    @GloopComment("Make an http request, and parse the xml/json response into a gloop model")
    public static GloopModel http(@GloopParameter("HTTP request to be executed")
                                  @GloopObjectParameter(REQUEST_META_NAME)
                                          GloopModel requestModel,
                                  @GloopParameter("Authentication model to be used for the request")
                                  @GloopObjectParameter(AUTH_META_NAME)
                                          GloopModel authModel,
                                  @GloopParameter(
                                          value = "Return As",
                                          choices = {
                                                  "InputStream",
                                                  "String",
                                                  "byte[]",
                                                  "GloopObject"
                                          },
                                          defaultValue = "String")
                                          String returnAs,
                                  @GloopParameter(
                                          value = "Response Type",
                                          choices = {
                                                  "Xml",
                                                  "Json",
                                                  "Auto Detect"
                                          },
                                          defaultValue = "Auto Detect")
                                          String responseType,
                                  @GloopParameter(
                                          value = "Boolean stating whether the exceptions should be thrown if HTTP response code >= 500",
                                          defaultValue = "false")
                                          boolean throwHttpExceptions,
                                  @GloopParameter("Tracking metadata to be used by Integrate's tracker engine")
                                  @GloopObjectParameter(TRACKABLE_META_NAME)
                                          GloopModel trackableModel,
                                  GloopExecutionContext context)
            throws IOException {

        // The parsed request is the single source for cookies, redirect config, URI and the
        // request object built later, so the model is read only once.
        Request request = Request.fromModel(requestModel);
        BasicCookieStore cookieStore = new BasicCookieStore();
        // Cookies without a name are dropped; every other cookie is copied into an Apache cookie
        // with its value, expiry, path and secure flag, and stored in a cookie store used only by
        // this call.
        request.getCookies()
                .stream()
                .filter((c) -> nonNull(c.getName()))
                .map((c) -> {
                    BasicClientCookie cookie = new BasicClientCookie(c.getName(), c.getValue());
                    cookie.setExpiryDate(c.getExpiryDate());
                    cookie.setPath(c.getPath());
                    cookie.setSecure(c.isSecure());
                    // The domain always comes from the request URI host, not from the cookie
                    // model, so a cookie is only sent to the host being called.
                    cookie.setDomain(request.getUri().getHost());
                    return cookie;
                })
                .forEach(cookieStore::addCookie);

        // LaxRedirectStrategy, which also follows redirects for POST and DELETE, is the default;
        // when the config turns redirect following off, HttpClient's DefaultRedirectStrategy is
        // used instead, which still follows redirects for GET and HEAD.
        RedirectStrategy redirectStrategy = new LaxRedirectStrategy();
        if(!request.getConfig().isFollowRedirect())
            redirectStrategy = new DefaultRedirectStrategy();

        // A new builder is taken from the supplier on each call, so this call's cookie store and
        // redirect strategy do not leak into other requests.
        CloseableHttpClient httpclient =
                httpClientBuilder
                        .get()
                        .setDefaultCookieStore(cookieStore)
                        .setRedirectStrategy(redirectStrategy)
                        .build();
        // The client is not closed here. It is registered with the execution context at once, so
        // it is closed along with that context whatever happens below.
        context.addCloseable(httpclient);
        URI uri = request.getUri();
        // If the URI has no explicit port, getPort returns -1, which HttpHost treats as the
        // scheme's default port.
        HttpHost host = new HttpHost(uri.getHost(), uri.getPort(), uri.getScheme());
        Auth auth = Auth.fromModel(authModel);
        Trackable trackerInfo = Trackable.fromModel(trackableModel);
        // This one context is passed both to the handler factory and to execute, so the handler
        // works with the same context the request ran in.
        HttpContext httpContext = httpClientContextFactory.create(
                auth, host, trackerInfo);
        HttpRequest httpRequest = requestFactory.create(request);

        // An unrecognised returnAs falls back to STRING. Only GloopObject is refined further: for
        // example "GloopObject" with "Json" becomes JSON_GLOOP_OBJECT, while "Auto Detect" or any
        // other value leaves GLOOP_OBJECT unchanged.
        ReturnType returnType = ReturnType.fromString(returnAs).orElse(ReturnType.STRING);
        if(returnType == ReturnType.GLOOP_OBJECT) {
            if("Xml".equals(responseType)) {
                returnType = ReturnType.XML_GLOOP_OBJECT;
            } else if("Json".equals(responseType)) {
                returnType = ReturnType.JSON_GLOOP_OBJECT;
            }
        }
        ResponseHandler<GloopModel> handler = responseHandlerFactory.create(
                returnType,
                httpContext,
                context,
                throwHttpExceptions
        );

        // execute hands the response to the handler, which reads it and builds the GloopModel.
        // With throwHttpExceptions set, the handler factory is told to raise exceptions for status
        // codes of 500 and above.
        GloopModel body = httpclient.execute(host, httpRequest, handler, httpContext);
        // The body is exposed twice: as the single element of the output's value list and as its
        // "response" property.
        LinkedList<GloopObject> outputValue = new LinkedList<>();
        outputValue.add(body);
        GloopModel outputModel = new GloopModel("output", outputValue);
        outputModel.setProperty("response", body);
        return outputModel;
    }

    /**
     * Posts a SOAP envelope to url and returns the same output shape as http. soapProtocol equal
     * to "soap12" selects SOAP 1.2; any other value, including the "false" default, means SOAP
     * 1.1.
     */
    @GloopObjectParameter("output{\nresponse#io.toro.integrate.http.Response{\n}\n}")
    public static GloopModel soap(@GloopParameter("URL to Request")
                                  String url,
                                  @GloopObjectParameter(AUTH_META_NAME)
                                          GloopModel authModel,
                                  @GloopParameter(value = "SOAP Action", defaultValue = "")
                                          String soapAction,
                                  @GloopParameter(value = "Is this an RPC operation", defaultValue = "false")
                                          String style,
                                  @GloopParameter(value = "Is this a SOAP 1.2 operations", defaultValue = "false")
                                          String soapProtocol,
                                  @GloopParameter("Message Header")
                                          GloopModel messageHeader,
                                  @GloopParameter("Message body")
                                          GloopModel messageBody,
                                  @GloopObjectParameter(TRACKABLE_META_NAME)
                                          GloopModel trackable,
                                  GloopExecutionContext context)
            throws Exception {
        // The envelope always contains an empty Header and Body, so the lookups below find them
        // even when no header or body is passed.
        GloopModel env = buildSoapEnvelopModel(soapProtocol);

        // The caller's header properties are merged into the envelope's Header. A null header
        // leaves the Header element empty rather than removing it.
        if(nonNull(messageHeader)) {
            GloopModel header = (GloopModel)env.getProperty("soapenv_Header");
            header.addProperties(messageHeader.getGloopProperties());
        }

        if(nonNull(messageBody)) {
            GloopModel body = (GloopModel) env.getProperty("soapenv_Body");
            body.addProperties(messageBody.getGloopProperties());
        }

        Request.Builder requestBuilder = Request.builder().method(HttpMethod.POST);
        // Example: with soapProtocol "false", the content type is text/xml and the action goes in
        // a SOAPAction header. With "soap12", it becomes an action parameter of the
        // application/soap+xml content type, and no SOAPAction header is sent.
        if(!"soap12".equals(soapProtocol)) {
            // A null action becomes an empty string, so the SOAP 1.1 SOAPAction header is still
            // sent, with an empty value.
            if(soapAction == null)
                soapAction = "";

            requestBuilder.contentType("text/xml;charset=UTF-8");
            requestBuilder.header("SOAPAction", soapAction);
        } else {
            requestBuilder.contentType("application/soap+xml;charset=UTF-8;action=\"" + soapAction + "\"");
        }

        requestBuilder.uri(url);
        requestBuilder.method("POST");
        // The envelope model is the request body, left for the request factory to serialise.
        requestBuilder.body(env);

        // Fixed options: "GloopObject" with "Xml" maps to XML_GLOOP_OBJECT in http, and HTTP error
        // codes never raise exceptions here.
        return http(
                requestBuilder.buildModel(),
                authModel,
                //The return value
                "GloopObject",
                //The response transform
                "Xml",
                // Whether or not to throw an exception for HTTP error codes
                false,
                trackable,
                context);
    }

    /**
     * Builds a required Envelope with required Header and Body children, in that order. All three
     * use the same namespace: SOAP 1.2 for "soap12", SOAP 1.1 otherwise.
     */
    private static GloopModel buildSoapEnvelopModel(String soapProtocol) {
        GloopModel envelope = new GloopModel("soapenv:Envelope", true);
        String namespace = "http://schemas.xmlsoap.org/soap/envelope/";
        if("soap12".equals(soapProtocol)) {
            namespace = "http://www.w3.org/2003/05/soap-envelope";
        }
        envelope.setNamespaceUri(namespace);
        envelope.setRequired(true);
        GloopModel header = new GloopModel("soapenv:Header", true);
        header.setRequired(true);
        header.setNamespaceUri(namespace);
        envelope.addChild(header);
        GloopModel body = new GloopModel("soapenv:Body", true);
        body.setRequired(true);
        body.setNamespaceUri(namespace);
        envelope.addChild(body);
        return envelope;
    }
}
