/*
 * Starts an in-process Jetty server with an open context, a Basic-protected context and a
 * Digest-protected context, all served by one servlet. It then writes a calls package whose Groovy
 * scripts wrap HttpMethods.http and HttpMethods.soap, and starts the ESB server, which runs those
 * scripts. Each test builds a request model as JSON and passes it, with an auth model and return
 * options, to the Call script. It then compares the string the script derives from the response
 * with what the servlet was built to answer. The Jetty server, its base URL and the ESB server are
 * static and shared by every test. The base URL stays null until start has bound Jetty's port.
 */
package io.toro.integrate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.toro.integrate.core.exception.ToroException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.security.ConstraintMapping;
import org.eclipse.jetty.security.ConstraintSecurityHandler;
import org.eclipse.jetty.security.HashLoginService;
import org.eclipse.jetty.security.UserStore;
import org.eclipse.jetty.security.authentication.BasicAuthenticator;
import org.eclipse.jetty.security.authentication.DigestAuthenticator;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.util.security.Constraint;
import org.eclipse.jetty.util.security.Password;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Model-based HTTP and SOAP from a package's scripts against a local Jetty that checks what it gets. */
class HttpMethodsTest {

    /**
     * Jetty server bound to a port chosen at start; it is stopped after the ESB server in stop.
     */
    private static Server remote;
    private static ESBServer server;
    /**
     * Root URL of the Jetty server, built from the port it actually bound; get prefixes every
     * request path with it.
     */
    private static String base;

    /** Answers by path: JSON, XML, the cookie and authorization it got, a redirect, a failure, SOAP. */
    public static class Answers extends HttpServlet {
        /**
         * Strips the leading /basic, /digest or /open segment so one path switch serves all three
         * contexts, e.g. /basic/json becomes /json. The body is read in full before the switch so
         * that /echo and /soap can report it.
         */
        @Override
        protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
            String path = request.getRequestURI().replaceFirst("^/(basic|digest|open)", "");
            String body = new String(request.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            switch (path) {
                case "/json":
                    // getRemoteUser is null in the open context and the authenticated name in the
                    // protected ones, which is how tests tell that credentials were accepted.
                    reply(response, 200, "application/json", "{\"n\":1,\"user\":\"" + request.getRemoteUser() + "\"}");
                    break;
                case "/xml":
                    reply(response, 200, "application/xml", "<doc><a>1</a><b>2</b></doc>");
                    break;
                case "/echo":
                    // Reflects the raw Cookie and Authorization headers so tests can see exactly
                    // what the client sent; an absent header prints as null.
                    reply(response, 200, "text/plain", "cookie=" + request.getHeader("Cookie") + " auth=" + request.getHeader("Authorization")
                            + " body=" + body);
                    break;
                case "/redirect":
                    // Redirects to an absolute path in the open context; the tests check both the
                    // bare 302 and the followed result.
                    response.sendRedirect("/open/json");
                    break;
                case "/fail":
                    reply(response, 500, "text/plain", "broken");
                    break;
                case "/soap":
                    // A SOAP 1.2 client sends application/soap+xml and a 1.1 client text/xml, so
                    // the content type alone picks the version that is echoed back.
                    String prefix = request.getContentType().startsWith("application/soap+xml") ? "1.2" : "1.1";
                    // Reports the version, whether the body held a price element of 5, and the
                    // SOAPAction header, which prints as null when it is absent.
                    reply(response, 200, "text/xml", "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                            + "<soapenv:Body><answer><version>" + prefix + "</version><got>" + body.contains("<price>5</price>")
                            + "</got><action>" + request.getHeader("SOAPAction") + "</action></answer></soapenv:Body></soapenv:Envelope>");
                    break;
                default:
                    // Any other path gives a 404 that names the stripped path.
                    reply(response, 404, "text/plain", "no " + path);
            }
        }

        /**
         * Status and content type are set before the writer is taken, because the charset given in
         * the type decides the writer's encoding.
         */
        private static void reply(HttpServletResponse response, int status, String type, String text) throws IOException {
            response.setStatus(status);
            response.setContentType(type + ";charset=UTF-8");
            response.getWriter().write(text);
        }
    }

    /**
     * Builds one context that serves Answers for every path under the given context path. With a
     * null authMethod the context is open; otherwise one test user in role user, realm test, is
     * required on all paths.
     */
    private static ServletContextHandler context(String path, String authMethod) {
        // The SECURITY option makes the context create a ConstraintSecurityHandler, which the cast
        // below relies on.
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SECURITY);
        context.setContextPath(path);
        context.addServlet(Answers.class, "/*");
        if (authMethod != null) {
            UserStore users = new UserStore();
            users.addUser("ann", new Password("secret"), new String[] {"user"});
            HashLoginService login = new HashLoginService("test");
            login.setUserStore(users);
            Constraint constraint = new Constraint(authMethod, "user");
            constraint.setAuthenticate(true);
            ConstraintMapping mapping = new ConstraintMapping();
            mapping.setConstraint(constraint);
            mapping.setPathSpec("/*");
            ConstraintSecurityHandler security = (ConstraintSecurityHandler) context.getSecurityHandler();
            security.setLoginService(login);
            // Any value other than the BASIC constant gets a DigestAuthenticator.
            security.setAuthenticator(Constraint.__BASIC_AUTH.equals(authMethod) ? new BasicAuthenticator() : new DigestAuthenticator());
            security.addConstraintMapping(mapping);
        }
        return context;
    }

    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets the OS pick a free port; the real one is read back from the first connector
        // after start.
        remote = new Server(0);
        // The collection routes by context path, so each of /open, /basic and /digest reaches its
        // own security setup.
        remote.setHandler(new ContextHandlerCollection(context("/open", null), context("/basic", Constraint.__BASIC_AUTH),
                context("/digest", Constraint.__DIGEST_AUTH)));
        remote.start();
        base = "http://127.0.0.1:" + ((ServerConnector) remote.getConnectors()[0]).getLocalPort();
        // The package files are written into the fresh home before the ESB server is started.
        Path web = TestServer.emptyHome().resolve("packages/calls");
        TestServer.write(web.resolve("conf/package.xml").toFile(), "<esb-package id=\"calls\"/>");
        // The Call script turns its request, auth and optional trackable JSON bindings into models
        // and calls HttpMethods.http. It then flattens the body to a string: a model through
        // toJava, bytes or a stream as text, and anything else as status code, a space and the
        // body. A String result for /xml therefore reads 200 and then the document, and an empty
        // body reads as the status followed by a space.
        TestServer.write(web.resolve("code/calls/Call.groovy").toFile(), String.join("\n",
                "import io.toro.gloop.object.property.GloopObject",
                "import io.toro.gloop.engine.GloopExecutionContext", "import io.toro.integrate.HttpMethods",
                "def model = { String json -> GloopObject.fromJson(json) }",
                "def response = HttpMethods.http(model(request), model(auth), returnAs, responseType, throwErrors as boolean,",
                "    binding.hasVariable('trackable') ? model(trackable) : null,",
                "    new GloopExecutionContext()).response",
                "def body = response.body",
                "body instanceof io.toro.gloop.object.property.GloopModel ? body.toJava(false).toString() :",
                "    body instanceof byte[] ? new String(body) : body instanceof InputStream ? body.text : response.statusCode + ' ' + body", ""));
        // The Soap script sends a body model holding an order with price 5 to url, with action buy
        // and the bound protocol, and returns the response body model flattened to a string.
        TestServer.write(web.resolve("code/calls/Soap.groovy").toFile(), String.join("\n",
                "import io.toro.gloop.object.property.GloopModel",
                "import io.toro.gloop.engine.GloopExecutionContext", "import io.toro.integrate.HttpMethods",
                "def order = new GloopModel('order', true); order.put('price', 5)",
                "def message = new GloopModel('body', true); message.put('order', order)",
                "HttpMethods.soap(url, io.toro.gloop.object.property.GloopObject.fromJson('{\"authType\":\"none\"}'), 'buy', 'false',",
                "    protocol, null, message, null, new GloopExecutionContext()).response.body.toJava(false).toString()", ""));
        server = TestServer.start();
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
        remote.stop();
    }

    /**
     * Runs the Call script with its bindings. Map.of rejects null values, so every argument must
     * be non-null; the HashMap copy hands invoke a mutable map.
     */
    private static String call(String request, String auth, String returnAs, String responseType, boolean throwErrors) throws Throwable {
        return (String) CoreMethods.invoke("calls", "groovy:calls.Call", new HashMap<>(Map.of("request", request, "auth", auth,
                "returnAs", returnAs, "responseType", responseType, "throwErrors", throwErrors)));
    }

    /**
     * Builds a GET request model as JSON text. extra is appended raw inside the object, so it must
     * be empty or start with a comma.
     */
    private static String get(String path, String extra) {
        return "{\"uri\":\"" + base + path + "\",\"method\":\"GET\"" + extra + "}";
    }

    /**
     * Auth model that adds no credentials.
     */
    private static final String NONE = "{\"authType\":\"none\"}";

    @Test
    void requestModelsAreSentAndTheirResponsesRead() throws Throwable {
        // Models print as map text in key order, e.g. [n:1, user:null]; user is null because /open
        // has no login.
        assertEquals("[n:1, user:null]", call(get("/open/json", ""), NONE, "GloopObject", "Json", false));
        // With Auto Detect the application/xml answer is read into a model, just as the JSON one
        // is.
        assertEquals("[a:1, b:2]", call(get("/open/xml", ""), NONE, "GloopObject", "Auto Detect", false));
        assertEquals("200 <doc><a>1</a><b>2</b></doc>", call(get("/open/xml", ""), NONE, "String", "Auto Detect", false));
        assertEquals("<doc><a>1</a><b>2</b></doc>", call(get("/open/xml", ""), NONE, "byte[]", "Auto Detect", false));
        assertEquals("<doc><a>1</a><b>2</b></doc>", call(get("/open/xml", ""), NONE, "InputStream", "Auto Detect", false));
        // The cookie model reaches the server as a name=value Cookie header, and this GET carries
        // neither an Authorization header nor a body.
        assertEquals("200 cookie=flavour=mint auth=null body=", call(get("/open/echo",
                ",\"cookies\":[{\"name\":\"flavour\",\"value\":\"mint\",\"path\":\"/\",\"persistent\":false,\"secure\":false}]"), NONE, "String", "", false));
        // Without following, the 302 has an empty body, so the script prints the status and a
        // trailing space.
        assertEquals("302 ", call(get("/open/redirect", ",\"config\":{\"followRedirect\":false}"), NONE, "String", "", false));
        assertEquals("[n:1, user:null]", call(get("/open/redirect", ",\"config\":{\"followRedirect\":true}"), NONE, "GloopObject", "Json", false));
        // An oauth2 auth model with an access token is sent as a Bearer Authorization header.
        assertTrue(call(get("/open/echo", ""), "{\"authType\":\"oauth2\",\"oauth2\":{\"accessToken\":\"t0k3n\"}}", "String", "", false)
                .contains("auth=Bearer t0k3n"));
        // A 500 comes back as an ordinary response when throwErrors is false and is thrown as
        // ToroException when it is true.
        assertEquals("500 broken", call(get("/open/fail", ""), NONE, "String", "", false));
        assertThrows(ToroException.class, () -> call(get("/open/fail", ""), NONE, "String", "", true));
    }

    @Test
    void basicAndDigestCredentialsAreAccepted() throws Throwable {
        String basic = "{\"authType\":\"basic\",\"basic\":{\"username\":\"ann\",\"password\":\"secret\"}}";
        assertEquals("[n:1, user:ann]", call(get("/basic/json", ""), basic, "GloopObject", "Json", false));
        // The digest model names a nonce the server never issued, yet the call is still expected
        // to authenticate.
        String digest = "{\"authType\":\"digest\",\"digest\":{\"username\":\"ann\",\"password\":\"secret\",\"realm\":\"test\","
                + "\"nonce\":\"unknown\",\"qop\":\"auth\",\"opaque\":\"\"}}";
        assertEquals("[n:1, user:ann]", call(get("/digest/json", ""), digest, "GloopObject", "Json", false));
        // Without credentials the Basic context answers 401, which is returned as text because
        // throwErrors is false.
        assertTrue(call(get("/basic/json", ""), NONE, "String", "", false).startsWith("401"));
    }

    @Test
    void aTrackedCallIsRecordedInTheTracker() throws Throwable {
        // The trackable binding makes the Call script pass a tracker model; its internalId is the
        // key of the tracker document looked up below.
        CoreMethods.invoke("calls", "groovy:calls.Call", new HashMap<>(Map.of("request", get("/open/json", ""), "auth", NONE,
                "returnAs", "String", "responseType", "", "throwErrors", false, "trackable",
                "{\"internalId\":\"call-1\",\"senderId\":\"us\",\"receiverId\":\"them\",\"trackingScope\":\"ALL\"}")));
        io.toro.integrate.tracker.model.Document tracked = null;
        // Polls every 100 ms, for at most 100 tries (about 10 s), until the document exists and
        // has reached state Received.
        for (int i = 0; i < 100 && (tracked == null || !"Received".equals(tracked.getStateName())); i++) {
            Thread.sleep(100);
            tracked = TrackerMethods.getDocument("call-1");
        }
        assertEquals("Received", tracked.getStateName());
        assertEquals("us", tracked.getSenderId());
    }

    @Test
    void soapCallsAnswerWithTheirBodyAsAModel() throws Throwable {
        // Each pair holds the protocol binding and the version the servlet should report. A
        // SOAPAction is expected only for 1.1, because the soap12 request arrives without that
        // header.
        for (String[] protocol : new String[][] {{"soap11", "1.1"}, {"soap12", "1.2"}}) {
            assertEquals("[soapenv:Body:[answer:[version:" + protocol[1] + ", got:true, action:" + (protocol[1].equals("1.1") ? "buy" : "null")
                    + "]]]", CoreMethods.invoke("calls", "groovy:calls.Soap", new HashMap<>(Map.of("url", base + "/open/soap",
                    "protocol", protocol[0]))));
        }
    }
}
