/*
 * Boots the server from a home folder given as a system property. It first creates the conf and
 * packages folders and copies the default reply files into conf/ceji where they are missing. It
 * then activates an in-memory JNDI context and binds the bean lookup in it, and only after that
 * starts Jetty. Jetty's context listener refreshes the Spring context (ESBConfiguration plus
 * WebSocketConfiguration) during server.start(), so anything bound in JNDI beforehand is visible
 * to the beans. main keeps the process alive until the server stops, and a shutdown hook calls
 * stop.
 */
package io.toro.integrate;

import io.toro.integrate.core.manager.ApplicationContextBeanManager;
import io.toro.integrate.core.web.InvokeServlet;
import io.toro.integrate.core.web.PackageDeploymentServlet;
import io.toro.integrate.core.web.StompWebSocketEndpoint;
import io.toro.integrate.core.util.ESBLogger;
import io.toro.integrate.core.util.ESBUtils;
import io.toro.integrate.core.util.PropertiesManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.springframework.mock.jndi.SimpleNamingContextBuilder;
import org.springframework.web.context.ContextLoaderListener;
import org.springframework.web.context.support.AnnotationConfigWebApplicationContext;

/**
 * Starts the server: the home folder given by {@code -Dtoroesb.home}, the bean lookup in JNDI, and
 * a servlet container on the port of the {@code http.port} setting whose root application context
 * ({@link ESBConfiguration}) loads the packages.
 */
public final class ESBServer {

    private static final ESBLogger logger = new ESBLogger(ESBServer.class);

    private final Server server;

    private ESBServer(Server server) {
        this.server = server;
    }

    public static void main(String[] args) throws Exception {
        ESBServer esbServer = start();
        // The hook stops Jetty on JVM exit, which also closes the Spring context and its beans.
        // join then blocks main until the server has stopped.
        Runtime.getRuntime().addShutdownHook(new Thread(esbServer::stop));
        esbServer.server.join();
    }

    public static ESBServer start() throws Exception {
        if (ESBUtils.getHome() == null) {
            throw new IllegalStateException("Set the server's home folder with -Dtoroesb.home=<folder>");
        }
        Files.createDirectories(Paths.get(ESBUtils.getHome(), "conf"));
        Files.createDirectories(Paths.get(ESBUtils.getPackagesHome()));
        // Only missing files are copied from the bundled defaults, so a file already in the home
        // folder is never overwritten.
        for (String replies : new String[] {"success", "failure", "wait", "confirmation"}) {
            Path file = Paths.get(ESBUtils.getHome(), "conf", "ceji", replies + "-responses.txt");
            if (!Files.exists(file)) {
                Files.createDirectories(file.getParent());
                Files.copy(ESBServer.class.getResourceAsStream("/conf/ceji/" + file.getFileName()), file);
            }
        }
        // Installs Spring's in-memory JNDI provider as the global initial context. Both the bind
        // below and the data source manager's JNDI binding need it to be active first.
        SimpleNamingContextBuilder.emptyActivatedContextBuilder();
        ESBUtils.bindJNDIObject("java:comp/env/esb/beanLookup", new ApplicationContextBeanManager());

        // The port is the http.port setting, 8080 when unset.
        Server server = new Server(Integer.parseInt(PropertiesManager.getProperty("http.port", "8080")));
        ServletContextHandler handler = new ServletContextHandler();
        handler.setContextPath("/");
        AnnotationConfigWebApplicationContext context = new AnnotationConfigWebApplicationContext();
        context.register(ESBConfiguration.class, WebSocketConfiguration.class);
        // The listener refreshes the Spring context when Jetty starts this servlet context, so
        // every bean is built inside server.start().
        handler.addEventListener(new ContextLoaderListener(context));
        handler.addServlet(InvokeServlet.class, "/invoke/*");
        handler.addServlet(PackageDeploymentServlet.class, "/packages/*");
        StompWebSocketEndpoint.register(handler);
        server.setHandler(new ContextHandlerCollection(handler));
        server.start();
        ESBServer esbServer = new ESBServer(server);
        logger.info("Server started with home [{}] on port {}", ESBUtils.getHome(), esbServer.getPort());
        return esbServer;
    }

    public int getPort() {
        // The first connector is the one made by the Server(int) constructor. getLocalPort returns
        // the port actually bound, which differs from the setting when the setting is 0.
        return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    public void stop() {
        try {
            // Failures are logged, not thrown, so a failing stop does not break the shutdown hook.
            server.stop();
            logger.info("Server stopped");
        } catch (Exception e) {
            logger.error("Unable to stop the server", e);
        }
    }
}
