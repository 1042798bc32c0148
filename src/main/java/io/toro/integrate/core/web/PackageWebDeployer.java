/*
 * Listens to package events and keeps one embedded Jetty servlet context for each package with a
 * web folder, added to the server's top-level handler collection. A stop or a compile first
 * removes the package's context. A start or a compile then builds a fresh context when the package
 * is running, even with errors, and is a web application. The deployed map, keyed by package name,
 * is the only record of what is served. While served, the package holds the live ServletContext.
 */
package io.toro.integrate.core.web;

import io.toro.integrate.core.esbpackage.event.PackageEventListener;
import io.toro.integrate.core.esbpackage.model.ESBPackage;
import io.toro.integrate.core.exception.ToroException;
import io.toro.integrate.core.ipackage.Package;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletContext;

import org.apache.tomcat.InstanceManager;
import org.apache.tomcat.SimpleInstanceManager;
import org.eclipse.jetty.apache.jsp.JettyJasperInitializer;
import org.eclipse.jetty.jsp.JettyJspServlet;
import org.eclipse.jetty.server.handler.ContextHandler;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.servlet.DefaultServlet;
import org.eclipse.jetty.servlet.ServletContextHandler;

/**
 * Serves the {@code web/} folder of each started package at the package's context path, static
 * files and JSP pages, with the package's class loader; a stopped package is taken down, and a
 * compiled one served again with its new class loader.
 */
public class PackageWebDeployer implements PackageEventListener {

    private final ContextHandlerCollection contexts;
    /**
     * Keyed by package name; undeploy finds a context only through this map, so a context not
     * recorded here cannot be taken down by this class.
     */
    private final Map<String, ServletContextHandler> deployed = new ConcurrentHashMap<>();

    /** @param rootContext the servlet context of the server's root, beside which packages are served */
    public PackageWebDeployer(ServletContext rootContext) {
        // The cast needs the server's top handler to be a ContextHandlerCollection, so package
        // contexts sit beside the root context rather than inside it.
        this.contexts = (ContextHandlerCollection) ContextHandler.getContextHandler(rootContext).getServer().getHandler();
    }

    @Override
    public void postHandle(ESBPackage esbPackage, Package.Event packageEvent) throws ToroException {
        // Core packages are never served by this listener.
        if (esbPackage.isCorePackage()) {
            return;
        }
        if (packageEvent == Package.Event.STOPPED || packageEvent == Package.Event.COMPILED) {
            // On COMPILED both branches run, undeploy then deploy, so the old context and its old
            // class loader are dropped before the new one is built.
            undeploy(esbPackage);
        }
        if ((packageEvent == Package.Event.STARTED || packageEvent == Package.Event.COMPILED)
                && (esbPackage.isStarted() || esbPackage.isStartedWithError()) && esbPackage.isWebApplication()) {
            deploy(esbPackage);
        }
    }

    private void deploy(ESBPackage esbPackage) throws ToroException {
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        context.setContextPath(esbPackage.getContextPath());
        // Files are served from the web folder under the package home.
        context.setResourceBase(Paths.get(esbPackage.getHome(), "web").toString());
        context.setClassLoader(esbPackage.getPackageClassLoader());
        context.setWelcomeFiles(new String[] {"index.jsp", "index.html"});
        // Jasper reads an InstanceManager from the context attributes to create JSP servlet
        // instances; SimpleInstanceManager creates them without injection.
        context.setAttribute(InstanceManager.class.getName(), new SimpleInstanceManager());
        context.addServletContainerInitializer(new JettyJasperInitializer());
        try {
            // A new temp folder, prefixed jsp- and the package name, is made on each deploy for
            // compiled pages, so a recompiled package does not reuse pages built against its old
            // class loader.
            context.setAttribute(ServletContext.TEMPDIR, Files.createTempDirectory("jsp-" + esbPackage.getName()).toFile());
            context.addServlet(JettyJspServlet.class, "*.jsp").setInitOrder(0);
            // With dirAllowed false, a folder without a welcome file is refused instead of listed.
            context.addServlet(DefaultServlet.class, "/").setInitParameter("dirAllowed", "false");
            contexts.addHandler(context);
            context.start();
        } catch (Exception e) {
            // A context that failed to start is taken out of the collection again. The map and the
            // package stay unchanged.
            contexts.removeHandler(context);
            throw new ToroException("Unable to serve the web folder of package [" + esbPackage.getName() + "]", e);
        }
        // Recorded only after a successful start, so undeploy only ever stops contexts that
        // started.
        deployed.put(esbPackage.getName(), context);
        esbPackage.setServletContext(context.getServletContext());
    }

    private void undeploy(ESBPackage esbPackage) throws ToroException {
        ServletContextHandler context = deployed.remove(esbPackage.getName());
        if (context != null) {
            esbPackage.setServletContext(null);
            // The handler is removed before stopping so no new requests reach it. If stop throws,
            // the context is already gone from both the map and the collection.
            contexts.removeHandler(context);
            try {
                context.stop();
            } catch (Exception e) {
                throw new ToroException("Unable to stop serving package [" + esbPackage.getName() + "]", e);
            }
        }
    }
}
