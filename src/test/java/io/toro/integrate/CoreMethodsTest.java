/*
 * Starts one server over a home with a "shop" package and exercises service invocation through
 * CoreMethods and over HTTP. The shop package has a startup service, a Spring message source,
 * several Groovy scripts and two security files. A stopped "closed" package and a core script
 * cover the other invocation paths. Each test is followed by clearing the thread's package and
 * security context, so no test inherits another's package or identity.
 */
package io.toro.integrate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.toro.integrate.core.esbpackage.manager.PackageManager;
import io.toro.integrate.core.exception.ToroException;
import io.toro.integrate.core.exception.UserUnauthorizedException;
import io.toro.integrate.core.invoker.ServiceInvoker;
import io.toro.integrate.core.manager.ToroBeanManager;
import io.toro.integrate.core.service.ServiceGroup;
import io.toro.integrate.core.util.ServiceGroupUtils;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.support.DefaultMessageSourceResolvable;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;

class CoreMethodsTest {

    private static ESBServer server;

    @BeforeAll
    static void start() throws Exception {
        // Each class starts from an empty home, so only the packages written below exist besides
        // the core package.
        Path shop = TestServer.emptyHome().resolve("packages/shop");
        // The startup service saves a package property when the package starts, and the Spring
        // context file supplies the package's message source.
        TestServer.write(shop.resolve("conf/package.xml").toFile(), "<esb-package id=\"shop\">"
                + "<startup-services><startup-service>groovy:hello.Startup</startup-service></startup-services>"
                + "<spring-contexts><context-file>beans.xml</context-file></spring-contexts></esb-package>");
        TestServer.write(shop.resolve("conf/beans.xml").toFile(), "<!DOCTYPE beans PUBLIC \"-//SPRING//DTD BEAN 2.0//EN\" "
                + "\"http://www.springframework.org/dtd/spring-beans-2.0.dtd\"><beans>"
                + "<bean id=\"messageSource\" class=\"org.springframework.context.support.ResourceBundleMessageSource\">"
                + "<property name=\"basename\" value=\"conf/messages\"/></bean></beans>");
        // Placeholder {0} is filled from the arguments given to resolveCode.
        TestServer.write(shop.resolve("conf/messages.properties").toFile(), "greeting=Hi {0} from the shop\n");
        TestServer.write(shop.resolve("code/hello/Startup.groovy").toFile(), "'started.by'.savePackageProperty('startup')\n");
        // Greet reads the name variable from its binding when one is passed and otherwise greets
        // the world.
        TestServer.write(shop.resolve("code/hello/Greet.groovy").toFile(), "'Hello ' + (binding.hasVariable('name') ? name : 'world')\n");
        // Calls invokes Greet with and without a parameter map and also defines shout, which a
        // test calls directly by method name.
        TestServer.write(shop.resolve("code/hello/Calls.groovy").toFile(),
                "def shout(String text) { text.toUpperCase() }\n'groovy:hello.Greet'.invoke() + ', ' + 'groovy:hello.Greet'.invoke([name: 'script'])\n");
        TestServer.write(shop.resolve("code/hello/Secret.groovy").toFile(), "'secret'\n");
        TestServer.write(shop.resolve("code/hello/Mine.groovy").toFile(), "'mine'\n");
        // The security file beside Mine limits that service to the user it lists, so an anonymous
        // request to Mine is refused.
        TestServer.write(shop.resolve("code/hello/Mine.groovy.security").toFile(), "users#ann\n");
        TestServer.write(shop.resolve("code/hello/Locked.groovy").toFile(), "'locked'\n");
        // Files.write stores the bytes exactly as given rather than as text, so the content can
        // hold a byte the server then fails to read as a security file.
        Files.write(shop.resolve("code/hello/Locked.groovy.security"), new byte[] {'u', 's', 'e', 'r', 's', '#', (byte) 0xff, '\n'});
        // The path climbs two levels from packages/shop to the home, so Desk lands in the core
        // package's code rather than in shop.
        TestServer.write(shop.resolve("../../code/lobby/Desk.groovy").toFile(), "def hello() { 'core hello' }\n'main'\n");
        // Login sets an authenticated user on the security context while serving its request,
        // which the request-isolation test relies on.
        TestServer.write(shop.resolve("code/hello/Login.groovy").toFile(), "org.springframework.security.core.context.SecurityContextHolder"
                + ".context.authentication = new org.springframework.security.authentication.UsernamePasswordAuthenticationToken('ann', 'pw', [])\n'in'\n");
        TestServer.write(shop.resolve("code/hello/Proxy.groovy").toFile(), "esb.format(2.5d, '0.0') + ' ' + esb.getPackageProperty('started.by')\n");
        // With autoStart false this package is loaded but left stopped, so requests to it must be
        // refused.
        TestServer.write(shop.resolveSibling("closed/conf/package.xml").toFile(), "<esb-package id=\"closed\" autoStart=\"false\"/>");
        TestServer.write(shop.resolveSibling("closed/code/closed/Greet.groovy").toFile(), "'Hello'\n");
        server = TestServer.start();
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    @AfterEach
    void clear() {
        // The package and the authentication are both bound to the current thread, so they are
        // cleared after every test to keep the next one starting bare.
        GroovyMethods.removePackage();
        SecurityContextHolder.clearContext();
    }

    @Test
    void servicesAreInvokedInAllFormsAndFromScripts() throws Throwable {
        Map<String, Object> ann = new HashMap<>(Collections.singletonMap("name", "Ann"));
        assertEquals("Hello world", CoreMethods.invoke("shop", "groovy:hello.Greet"));
        assertEquals("Hello Ann", CoreMethods.invoke("shop", "groovy:hello.Greet", ann));
        // With no package given and none bound to the thread, a bare service name cannot be
        // resolved and the call throws.
        assertThrows(ToroException.class, () -> CoreMethods.invoke("groovy:hello.Greet"));

        GroovyMethods.setPackage("shop");
        assertEquals("Hello world", CoreMethods.invoke("groovy:hello.Greet"));
        assertEquals("Hello Ann", CoreMethods.invoke("groovy:hello.Greet", ann));
        // Both nested invocations run inside shop, so the result joins the default greeting and
        // the named one.
        assertEquals("Hello world, Hello script", CoreMethods.invoke("groovy:hello.Calls"));
        // The property read here was saved by the startup service when the package started.
        assertEquals("2.5 startup", CoreMethods.invoke("groovy:hello.Proxy"));
        // The part after the slash names a method defined in the script, and the map supplies its
        // text parameter.
        assertEquals("LOUD", CoreMethods.invoke("groovy:hello.Calls/shout", new HashMap<>(Map.of("text", "loud"))));
        assertThrows(ToroException.class, () -> CoreMethods.invoke("groovy:hello.Missing"));
        assertThrows(ToroException.class, () -> CoreMethods.invoke("groovy:hello.Greet/missing"));
        assertThrows(ToroException.class, () -> CoreMethods.invoke("nowhere", "groovy:hello.Greet"));
        // A bean service names a Spring bean and its method, with the map giving the method's
        // named parameter.
        assertTrue(((String) CoreMethods.invoke("shop", "bean:packageManager/getPackageXml",
                new HashMap<>(Map.of("name", "shop")))).contains("id=\"shop\""));
        // A java service is identified by the class and the full method signature, and the
        // argument is passed under the parameter name s.
        assertEquals(42, CoreMethods.invoke("shop", "java:java.lang.Integer/public static int java.lang.Integer"
                + ".parseInt(java.lang.String) throws java.lang.NumberFormatException", new HashMap<>(Map.of("s", "42"))));
    }

    @Test
    void theStartupServiceRanWhenThePackageStarted() throws Exception {
        GroovyMethods.setPackage("shop");
        assertEquals("startup", GroovyMethods.getPackageProperty("started.by"));
    }

    @Test
    void beansJndiMessagesAndTheUserAreAvailableToScripts() throws Exception {
        GroovyMethods.setPackage("shop");
        // Beans and JNDI names resolve while shop is bound to the thread.
        assertTrue(CoreMethods.<Object>bean("packageManager") instanceof PackageManager);
        assertTrue(CoreMethods.<Object>jndi("java:comp/env/esb/beanLookup") instanceof ToroBeanManager);
        assertEquals("Hi Ann from the shop", CoreMethods.resolveCode("en", "greeting", new Object[] {"Ann"}));
        // This code is not in shop's messages file, yet it resolves, so the lookup falls back
        // beyond the package's own source.
        assertEquals("Integrate Package encountered an exception", CoreMethods.resolveCode("en", "package.exception.default.message"));
        assertEquals("fallback", CoreMethods.resolveCode("en", "absent.code", "fallback"));
        assertEquals("Hi Bo from the shop", CoreMethods.resolveCode("en", new DefaultMessageSourceResolvable(
                new String[] {"greeting"}, new Object[] {"Bo"})));
        // With no authentication in the context, the user name is an empty string, not null.
        assertEquals("", CoreMethods.getUserName());
        GroovyMethods.removePackage();
        // After the package is removed, beans can still be looked up without a bound package.
        assertTrue(CoreMethods.<Object>bean("serviceInvoker") instanceof ServiceInvoker);
    }

    @Test
    void servicesAreServedOverHttp() throws Exception {
        HttpClient client = HttpClient.newHttpClient();
        // The URL takes the form /invoke/{package}/groovy/{service}, and query parameters become
        // script variables, so name=web reaches Greet.
        HttpResponse<String> found = client.send(HttpRequest.newBuilder(URI.create(
                "http://localhost:" + server.getPort() + "/invoke/shop/groovy/hello.Greet?name=web")).build(),
                HttpResponse.BodyHandlers.ofString());
        assertEquals(200, found.statusCode());
        assertEquals("Hello web", found.body());

        HttpResponse<String> missing = client.send(HttpRequest.newBuilder(URI.create(
                "http://localhost:" + server.getPort() + "/invoke/shop/groovy/hello.Missing")).build(),
                HttpResponse.BodyHandlers.ofString());
        // An unknown service answers 404 with a JSON body whose result is ERROR.
        assertEquals(404, missing.statusCode());
        assertTrue(missing.body().contains("\"result\":\"ERROR\""), missing.body());

        HttpResponse<String> stopped = client.send(HttpRequest.newBuilder(URI.create(
                "http://localhost:" + server.getPort() + "/invoke/closed/groovy/closed.Greet")).build(),
                HttpResponse.BodyHandlers.ofString());
        // A loaded but stopped package is also a 404, with a message naming the package.
        assertEquals(404, stopped.statusCode());
        assertTrue(stopped.body().contains("Package [closed] is not started"), stopped.body());

        // With no package segment, the path names a core script and, after the last dot, a method
        // in it.
        HttpResponse<String> core = client.send(HttpRequest.newBuilder(URI.create(
                "http://localhost:" + server.getPort() + "/invoke/groovy:lobby.Desk.hello")).build(), HttpResponse.BodyHandlers.ofString());
        assertEquals("core hello", core.body());
    }

    @Test
    void anIdentitySetDuringOneRequestIsGoneInTheNext() throws Exception {
        HttpClient client = HttpClient.newHttpClient();
        // The Login and Mine pair is repeated so that several requests run in turn on the server.
        // Mine must be refused every time, showing that the identity Login set never outlives its
        // own request.
        for (int i = 0; i < 4; i++) {
            for (String service : new String[] {"Login", "Mine"}) {
                HttpResponse<String> reply = client.send(HttpRequest.newBuilder(URI.create("http://localhost:" + server.getPort()
                        + "/invoke/shop/groovy/hello." + service)).build(), HttpResponse.BodyHandlers.ofString());
                assertEquals(service.equals("Login") ? 200 : 403, reply.statusCode(), service);
            }
        }
    }

    @Test
    void securityRulesOfAServiceGroupAreSavedReadAndEnforced() throws Throwable {
        ServiceInvoker invoker = CoreMethods.<ServiceInvoker>bean("serviceInvoker");
        ServiceGroup secret = invoker.getServiceGroup(TestServer.getPackage("shop"), "groovy:hello.Secret");
        // The rules are written to the group's own security file and read back through
        // getPermissions, so saving and reading agree on the format.
        ServiceGroupUtils.save(secret.getSecurityFilePath(), Map.of("users", List.of("ann")));
        assertEquals(Map.of("users", List.of("ann")), secret.getPermissions());

        // Without an authenticated user, the newly restricted service is refused at invocation,
        // before it runs.
        assertThrows(UserUnauthorizedException.class, () -> CoreMethods.invoke("shop", "groovy:hello.Secret"));
        SecurityContextHolder.getContext().setAuthentication(
                new UsernamePasswordAuthenticationToken("ann", "password", Collections.emptyList()));
        // Once the listed user is authenticated on this thread, the same call succeeds. The clear
        // step after the test removes that identity again.
        assertEquals("secret", CoreMethods.invoke("shop", "groovy:hello.Secret"));
    }

    @Test
    void aSecurityFileThatCannotBeReadLetsNobodyIn() throws Exception {
        HttpResponse<String> locked = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(
                "http://localhost:" + server.getPort() + "/invoke/shop/groovy/hello.Locked")).build(), HttpResponse.BodyHandlers.ofString());
        // An unreadable security file must give a server error, not a 200, so failing to read the
        // rules never grants access.
        assertEquals(500, locked.statusCode(), locked.body());
    }
}
