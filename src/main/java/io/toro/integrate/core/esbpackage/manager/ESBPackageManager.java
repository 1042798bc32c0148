/*
 * Holds every known package in one name-sorted map: the built-in core package, plus one package
 * per folder under the packages home, read from that folder's conf/package.xml. Loading reads and
 * registers all descriptors before starting any, so startPackage can start dependencies first and
 * stopPackage can stop dependents first. Changes to a package are written back to its descriptor,
 * except for the core package, which is never written and cannot be disabled, deleted or saved.
 * Each status change is followed by a postHandle call to every subscribed listener, and listener
 * failures are only logged.
 */
package io.toro.integrate.core.esbpackage.manager;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.converters.reflection.PureJavaReflectionProvider;

import io.toro.integrate.core.classloader.ESBClassLoader;
import io.toro.integrate.core.classloader.ESBPackageClassLoader;
import io.toro.integrate.core.esbpackage.event.PackageEventListener;
import io.toro.integrate.core.esbpackage.event.PackageEventPublisher;
import io.toro.integrate.core.esbpackage.model.CoreESBPackage;
import io.toro.integrate.core.esbpackage.model.ESBPackage;
import io.toro.integrate.core.esbpackage.model.ESBPackageErrors;
import io.toro.integrate.core.esbpackage.model.Endpoint;
import io.toro.integrate.core.esbpackage.model.InitializationStatus;
import io.toro.integrate.core.esbpackage.model.JMSDestination;
import io.toro.integrate.core.esbpackage.model.PackageComponent;
import io.toro.integrate.core.esbpackage.model.SolrCore;
import io.toro.integrate.core.exception.ToroException;
import io.toro.integrate.core.exception.esbpackage.ContextPathConflictException;
import io.toro.integrate.core.exception.esbpackage.CyclicDependencyException;
import io.toro.integrate.core.exception.esbpackage.IntegratePackageException;
import io.toro.integrate.core.exception.esbpackage.IntegratePackageStartUpException;
import io.toro.integrate.core.exception.esbpackage.PackageAlreadyExistException;
import io.toro.integrate.core.exception.esbpackage.PackageFormatException;
import io.toro.integrate.core.exception.esbpackage.PackageImportException;
import io.toro.integrate.core.exception.esbpackage.PackageInitializationException;
import io.toro.integrate.core.exception.esbpackage.PackageNameException;
import io.toro.integrate.core.exception.esbpackage.PackageNotFoundException;
import io.toro.integrate.core.exception.esbpackage.ReadOnlyPackageException;
import io.toro.integrate.core.exception.esbpackage.UnmodifiableSystemPackageException;
import io.toro.integrate.core.invoker.ServiceInvoker;
import io.toro.integrate.core.ipackage.Package;
import io.toro.integrate.core.service.impl.groovy.compiler.ESBCompilerCustomizer;
import io.toro.integrate.core.service.impl.groovy.compiler.GroovyClassloaderCompilerCustomizer;
import io.toro.integrate.core.util.ESBLogger;
import io.toro.integrate.core.util.ESBUtils;
import io.toro.integrate.core.xml.xstream.MapEntryConverter;

import groovy.lang.GroovyClassLoader;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FileUtils;
import org.codehaus.groovy.control.CompilationUnit;
import org.codehaus.groovy.control.CompilerConfiguration;
import org.springframework.context.ApplicationContext;
import org.springframework.web.context.WebApplicationContext;

/**
 * Keeps the packages of the server: the core package and one package a folder under the
 * packages home, each described by its {@code conf/package.xml}. It loads, starts, stops,
 * compiles, imports and deletes them, and tells its listeners what happened.
 */
public class ESBPackageManager implements PackageManager, PackageEventPublisher {

    /**
     * The descriptor always lives at conf/package.xml inside a package folder, and imports find
     * package folders by this file.
     */
    public static final String DESCRIPTOR_FILE_NAME = "package.xml";

    /**
     * Matched against the whole name: 1 to 49 letters, digits, underscores or hyphens. So
     * "orders_v2" passes, while "orders v2", "orders.v2" and a 50-character name fail.
     */
    private static final Pattern PACKAGE_NAME = Pattern.compile("[A-Za-z0-9_-]{1,49}");

    private static final ESBLogger logger = new ESBLogger(ESBPackageManager.class);

    private final ApplicationContext rootContext;
    private final ESBClassLoader esbClassLoader;
    private final ServiceInvoker serviceInvoker;
    /**
     * A skip-list map keeps names sorted, so listings, logging and the fallback stop order are
     * alphabetical. Lookups stay usable while other threads add or remove packages.
     */
    private final Map<String, ESBPackage> packages = new ConcurrentSkipListMap<>();
    private final List<PackageEventListener> listeners = new CopyOnWriteArrayList<>();
    private final XStream xstream = new XStream(new PureJavaReflectionProvider());

    public ESBPackageManager(ApplicationContext rootContext, ESBClassLoader esbClassLoader,
            ServiceInvoker serviceInvoker) {
        this.rootContext = rootContext;
        this.esbClassLoader = esbClassLoader;
        this.serviceInvoker = serviceInvoker;
        // Permits XStream to create types under io.toro and its subpackages when reading
        // descriptors.
        xstream.allowTypesByWildcard(new String[] {"io.toro.**"});
        // Reading the annotations of these model classes makes XStream use their mapped element
        // names, both when reading and when writing descriptors.
        xstream.processAnnotations(new Class<?>[] {ESBPackage.class, Endpoint.class, JMSDestination.class, SolrCore.class});
        xstream.registerConverter(new MapEntryConverter());
    }

    // ------------------------------------------------------------------ start and stop

    @Override
    public void init() throws IntegratePackageException {
        esbClassLoader.initialised(this, this);
        // The core package is registered and started before any folder is read, so folder packages
        // that depend on it find it already running.
        ESBPackage core = CoreESBPackage.getDefaultConfiguredPackage();
        packages.put(core.getName(), core);
        initializePackageComponents(core.getName());
        startPackage(core.getName());

        Path packagesHome = Paths.get(ESBUtils.getPackagesHome());
        List<ESBPackage> found = new ArrayList<>();
        try (Stream<Path> folders = Files.list(packagesHome)) {
            // Only directories count, taken in path order. A folder whose descriptor fails to
            // parse is logged and skipped, and the rest still load.
            for (Path folder : folders.filter(Files::isDirectory).sorted().collect(Collectors.toList())) {
                try {
                    found.add(readDescriptor(folder));
                } catch (RuntimeException e) {
                    logger.error("Unable to read the descriptor of package folder [{}]: {}", folder, e.getMessage());
                }
            }
        } catch (IOException e) {
            throw new IntegratePackageException("Unable to list the packages in [" + packagesHome + "]", e);
        }
        // Every descriptor is registered before anything starts, because startPackage follows
        // dependencies by name and needs them in the map.
        found.forEach(esbPackage -> packages.put(esbPackage.getName(), esbPackage));
        // A dependency cycle among the found packages throws here, outside the per-package try,
        // and ends init with none of the folder packages initialized or started.
        for (ESBPackage esbPackage : inDependencyOrder(found)) {
            try {
                initializePackageComponents(esbPackage.getName());
                // Only enabled autoStart packages are started here, but a package without
                // autoStart still starts when a dependent calls startPackage on it. For example,
                // if B depends on A and A is not autoStart, starting B starts A.
                if (esbPackage.isEnabled() && esbPackage.isAutoStart()) {
                    startPackage(esbPackage.getName());
                }
            } catch (IntegratePackageException e) {
                // One package's failure is logged, and the loop goes on with the next.
                logger.error("Unable to start package [{}]: {}", esbPackage.getName(), e.getMessage());
            }
        }
        packages.values().forEach(esbPackage -> logger.info("Package [{}] is {}{}", esbPackage.getName(),
                esbPackage.getStatus(), esbPackage.isEnabled() ? "" : " (disabled)"));
    }

    @Override
    public void destroy() {
        // This list includes the core package, since it sits in the same map.
        List<ESBPackage> started = new ArrayList<>(packages.values());
        try {
            started = inDependencyOrder(started);
        } catch (CyclicDependencyException e) {
            logger.warn(e.getMessage());
        }
        // Reversed so that each package stops before the packages it depends on.
        Collections.reverse(started);
        for (ESBPackage esbPackage : started) {
            try {
                stopPackage(esbPackage.getName());
                logger.info("Package [{}] is {}", esbPackage.getName(), esbPackage.getStatus());
            } catch (IntegratePackageException e) {
                logger.error("Unable to stop package [{}]: {}", esbPackage.getName(), e.getMessage());
            }
        }
    }

    @Override
    public void initializePackageComponents(String packageName) throws IntegratePackageException {
        ESBPackage esbPackage = require(packageName);
        List<PackageComponent> components = new ArrayList<>();
        try {
            // Folder packages get their own class loader. The core package gets none here and,
            // under a web root context, gets the servlet context instead.
            if (!esbPackage.isCorePackage()) {
                esbPackage.setPackageClassLoader(newPackageClassLoader(esbPackage));
            } else if (rootContext instanceof WebApplicationContext) {
                esbPackage.setServletContext(((WebApplicationContext) rootContext).getServletContext());
            }
            components.add(new PackageComponent(PackageComponent.PackageComponentType.CLASSLOADER));
        } catch (RuntimeException e) {
            components.add(new PackageComponent(PackageComponent.PackageComponentType.CLASSLOADER, e));
        }
        try {
            esbPackage.setSpringContext(rootContext);
            components.add(new PackageComponent(PackageComponent.PackageComponentType.SPRING_CONTEXT));
        } catch (RuntimeException e) {
            components.add(new PackageComponent(PackageComponent.PackageComponentType.SPRING_CONTEXT, e));
        }
        PackageComponent[] all = components.toArray(new PackageComponent[0]);
        // The status is stored before the check below, so a failed initialization is still visible
        // on the package. For example, a bad class loader URL yields CLASSLOADER failed and
        // SPRING_CONTEXT done, and the exception lists only CLASSLOADER.
        esbPackage.setInitializationStatus(new InitializationStatus(all));
        if (components.stream().anyMatch(component -> !component.isInitialized())) {
            throw new PackageInitializationException(components.stream()
                    .filter(component -> !component.isInitialized()).toArray(PackageComponent[]::new));
        }
    }

    /** A child-first loader over {@code classes/}, the jars and the package folder itself. */
    private ClassLoader newPackageClassLoader(ESBPackage esbPackage) {
        Path home = Paths.get(esbPackage.getHome());
        List<URL> urls = new ArrayList<>();
        try {
            urls.add(home.resolve("classes").toUri().toURL());
            for (File jar : esbPackage.getJarFiles()) {
                urls.add(jar.toURI().toURL());
            }
            // The package folder comes last, after classes and every jar from getJarFiles.
            urls.add(home.toUri().toURL());
        } catch (MalformedURLException e) {
            // Rethrown unchecked so that initializePackageComponents records it as a failed
            // CLASSLOADER component.
            throw new IllegalStateException(e);
        }
        return new ESBPackageClassLoader(esbPackage.getName(), urls.toArray(new URL[0]), esbClassLoader);
    }

    @Override
    public void startPackage(String packageName) throws IntegratePackageException {
        ESBPackage esbPackage = require(packageName);
        // Locks only this package. Dependencies are started inside the lock through recursive
        // calls, each taking its own package's lock.
        synchronized (esbPackage) {
            // A package that started with errors counts as started, so it must be stopped before
            // its startup services can run again.
            if (esbPackage.isStarted() || esbPackage.isStartedWithError()) {
                return;
            }
            if (!esbPackage.isEnabled()) {
                throw new IntegratePackageException("Integrate Package [%s] is disabled", packageName);
            }
            // Checked before any dependency starts, so a conflict leaves the dependencies as they
            // were.
            checkContextPath(esbPackage);
            for (String dependency : esbPackage.getDependsOnPackages()) {
                // If a dependency's start throws, this start ends here and this package's status
                // is unchanged.
                startPackage(dependency);
            }
            esbPackage.setStatus(Package.Status.PENDING_START);
            esbPackage.setStartupError(null);
            ESBPackageErrors errors = new ESBPackageErrors();
            // Every startup service runs even after an earlier one fails, and the failures are
            // collected. For example, with three services and the second failing, all three run,
            // the status becomes STARTED_WITH_ERROR and one error is thrown.
            for (String service : esbPackage.getStartupServices()) {
                invoke(esbPackage, service, errors);
            }
            esbPackage.setStatus(errors.hasError() ? Package.Status.STARTED_WITH_ERROR : Package.Status.STARTED);
            // Listeners hear STARTED before the startup error is thrown, also when the status is
            // STARTED_WITH_ERROR.
            postHandle(esbPackage, Package.Event.STARTED);
            if (errors.hasError()) {
                IntegratePackageStartUpException error = new IntegratePackageStartUpException(errors);
                esbPackage.setStartupError(error);
                throw error;
            }
        }
    }

    @Override
    public void stopPackage(String packageName) throws IntegratePackageException {
        ESBPackage esbPackage = require(packageName);
        synchronized (esbPackage) {
            if (esbPackage.isStopped()) {
                return;
            }
            // Packages that depend on this one stop first, recursively, so nothing keeps running
            // on top of a stopped package.
            for (ESBPackage child : getChildPackages(packageName)) {
                stopPackage(child.getName());
            }
            ESBPackageErrors errors = new ESBPackageErrors();
            // Shutdown service failures are logged and collected but never thrown; the package
            // ends STOPPED regardless.
            for (String service : esbPackage.getShutdownServices()) {
                invoke(esbPackage, service, errors);
            }
            esbPackage.setStatus(Package.Status.STOPPED);
            postHandle(esbPackage, Package.Event.STOPPED);
        }
    }

    private void invoke(ESBPackage esbPackage, String service, ESBPackageErrors errors) {
        try {
            // Each startup or shutdown service gets a fresh, empty, insertion-ordered input map.
            serviceInvoker.invokeService(esbPackage, service, new LinkedHashMap<>());
        } catch (Exception e) {
            logger.error("Service [{}] of package [{}] failed: {}", service, esbPackage.getName(), e.getMessage());
            errors.addError(service, e);
        }
    }

    /**
     * Any package that is not stopped holds its context path, including PENDING_START and
     * STARTED_WITH_ERROR, and a null path never conflicts. For example, if started package A uses
     * /shop, starting B with /shop throws ContextPathConflictException.
     */
    private void checkContextPath(ESBPackage esbPackage) throws ContextPathConflictException {
        for (ESBPackage other : packages.values()) {
            if (other != esbPackage && !other.isStopped() && other.getContextPath() != null
                    && other.getContextPath().equals(esbPackage.getContextPath())) {
                throw new ContextPathConflictException("Context path [%s] of package [%s] is used by package [%s]",
                        esbPackage.getContextPath(), esbPackage.getName(), other.getName());
            }
        }
    }

    // ------------------------------------------------------------------ queries

    @Override
    public ESBPackage getPackage(String name) {
        // The skip-list map refuses null keys, so a null name is answered here instead.
        return name == null ? null : packages.get(name);
    }

    @Override
    public Collection<ESBPackage> getPackages(Predicate<ESBPackage> predicate) {
        // Returns a new list, so later map changes do not affect it.
        return packages.values().stream().filter(predicate).collect(Collectors.toList());
    }

    @Override
    public Collection<ESBPackage> getChildPackages(String name) throws IntegratePackageException {
        require(name);
        // Children are the packages that list this name among their dependencies, that is, its
        // dependents; the name itself must be registered.
        return getPackages(esbPackage -> esbPackage.getDependsOnPackages().contains(name));
    }

    @Override
    public Collection<ESBPackage> getParentPackages(String name) throws IntegratePackageException {
        List<ESBPackage> parents = new ArrayList<>();
        // Every dependency must be registered; otherwise PackageNotFoundException names the first
        // missing one.
        for (String dependency : require(name).getDependsOnPackages()) {
            parents.add(require(dependency));
        }
        return parents;
    }

    @Override
    public String getPackageXml(String name) {
        ESBPackage esbPackage = getPackage(name);
        // Serializes the in-memory state, which can differ from the file on disk, as for the core
        // package, whose descriptor is never written.
        return esbPackage == null ? null : xstream.toXML(esbPackage);
    }

    private ESBPackage require(String name) throws PackageNotFoundException {
        ESBPackage esbPackage = getPackage(name);
        if (esbPackage == null) {
            throw new PackageNotFoundException("Integrate Package [%s] not found", name);
        }
        return esbPackage;
    }

    /** @return the packages, each after the packages it depends on. */
    private List<ESBPackage> inDependencyOrder(Collection<ESBPackage> toOrder) throws CyclicDependencyException {
        // Works depth-first: each package is added after its dependencies, and the
        // insertion-ordered set keeps a package at the place where it was first added.
        Set<ESBPackage> ordered = new LinkedHashSet<>();
        for (ESBPackage esbPackage : toOrder) {
            addAfterDependencies(esbPackage, ordered, new LinkedHashSet<>());
        }
        // Drops dependencies pulled in from outside the input. For example, input [C, B], where C
        // depends on B and B depends on A, is ordered A, B, C, and the result is B, C.
        ordered.retainAll(toOrder);
        return new ArrayList<>(ordered);
    }

    private void addAfterDependencies(ESBPackage esbPackage, Set<ESBPackage> ordered, Set<String> path)
            throws CyclicDependencyException {
        // path holds the current chain of names; meeting a name already on it means a cycle, which
        // is reported with that chain.
        if (!path.add(esbPackage.getName())) {
            throw new CyclicDependencyException("Packages %s depend on each other", path);
        }
        for (String dependency : esbPackage.getDependsOnPackages()) {
            ESBPackage parent = getPackage(dependency);
            // An unregistered dependency is skipped here; startPackage fails on it later with
            // PackageNotFoundException.
            if (parent != null) {
                addAfterDependencies(parent, ordered, path);
            }
        }
        ordered.add(esbPackage);
        // Removed on the way back, so a package reached through two branches, as in a diamond, is
        // not taken for a cycle.
        path.remove(esbPackage.getName());
    }

    // ------------------------------------------------------------------ changes

    @Override
    public ESBPackage addPackage(String packageName, String id, String version) throws IntegratePackageException {
        if (packageName == null || !PACKAGE_NAME.matcher(packageName).matches()) {
            throw new PackageNameException();
        }
        // A folder on disk with that name also blocks the name, even when that folder was never
        // registered.
        if (packages.containsKey(packageName) || Files.exists(Paths.get(ESBUtils.getPackagesHome(), packageName))) {
            throw new PackageAlreadyExistException(packageName);
        }
        ESBPackage esbPackage = new ESBPackage();
        esbPackage.setName(packageName);
        // A null id defaults to the name; a null version leaves ESBPackage's own default.
        esbPackage.setId(id == null ? packageName : id);
        if (version != null) {
            esbPackage.setVersion(version);
        }
        esbPackage.setContextPath("/" + packageName);
        try {
            // createDirectories succeeds when a folder already exists, so existing folders do not
            // fail the add.
            for (String folder : Arrays.asList("code", "classes", "jars", "conf/properties")) {
                Files.createDirectories(Paths.get(esbPackage.getHome(), folder));
            }
        } catch (IOException e) {
            throw new IntegratePackageException("Unable to create package [" + packageName + "]", e);
        }
        writeDescriptor(esbPackage);
        // The new package is registered and initialized but not started.
        packages.put(packageName, esbPackage);
        initializePackageComponents(packageName);
        return esbPackage;
    }

    @Override
    public ESBPackage savePackage(ESBPackage esbPackage) throws IntegratePackageException {
        ESBPackage existing = require(esbPackage.getName());
        // The core and read-only checks run on the stored package, not on the argument.
        if (existing.isCorePackage()) {
            throw new UnmodifiableSystemPackageException();
        }
        if (existing.isReadOnly()) {
            throw new ReadOnlyPackageException();
        }
        existing.setId(esbPackage.getId());
        existing.setVersion(esbPackage.getVersion());
        // A null context path keeps the old one.
        if (esbPackage.getContextPath() != null) {
            existing.setContextPath(esbPackage.getContextPath());
        }
        existing.setDocPage(esbPackage.getDocPage());
        existing.setCredentialsPage(esbPackage.getCredentialsPage());
        existing.setEnabled(esbPackage.isEnabled());
        existing.setAutoStart(esbPackage.isAutoStart());
        // The lists are copied into new LinkedLists, so later changes to the argument's lists do
        // not reach the stored package.
        existing.setDependsOnPackages(new LinkedList<>(esbPackage.getDependsOnPackages()));
        existing.setStartupServices(new LinkedList<>(esbPackage.getStartupServices()));
        existing.setShutdownServices(new LinkedList<>(esbPackage.getShutdownServices()));
        existing.setSpringContextFiles(new LinkedList<>(esbPackage.getSpringContextFiles()));
        // When the argument is the stored instance itself, its endpoints stay as they are.
        if (existing != esbPackage) {
            existing.setEndpoints(new LinkedList<>(esbPackage.getEndpoints()));
        }
        // Nothing is restarted; new dependencies, services or context path take effect on the next
        // start.
        writeDescriptor(existing);
        return existing;
    }

    @Override
    public void enablePackage(String packageName, boolean deepEnable) throws IntegratePackageException {
        ESBPackage esbPackage = require(packageName);
        // With deepEnable, dependencies are enabled first, recursively; enabling never starts
        // anything.
        if (deepEnable) {
            for (ESBPackage parent : getParentPackages(packageName)) {
                enablePackage(parent.getName(), true);
            }
        }
        // An already-enabled package is not rewritten and sends no event.
        if (!esbPackage.isEnabled()) {
            esbPackage.setEnabled(true);
            writeDescriptor(esbPackage);
            postHandle(esbPackage, Package.Event.ENABLED);
        }
    }

    @Override
    public void disablePackage(String packageName) throws IntegratePackageException {
        ESBPackage esbPackage = require(packageName);
        if (esbPackage.isCorePackage()) {
            throw new UnmodifiableSystemPackageException();
        }
        // Stopping also stops this package's dependents, which stay enabled.
        stopPackage(packageName);
        esbPackage.setEnabled(false);
        writeDescriptor(esbPackage);
        postHandle(esbPackage, Package.Event.DISABLED);
    }

    @Override
    public void deletePackage(String packageName) throws IntegratePackageException {
        ESBPackage esbPackage = require(packageName);
        if (esbPackage.isCorePackage()) {
            throw new UnmodifiableSystemPackageException();
        }
        stopPackage(packageName);
        // Listeners hear DISABLED, since no separate delete event is sent.
        postHandle(esbPackage, Package.Event.DISABLED);
        esbPackage.setPackageClassLoader(null);
        packages.remove(packageName);
        // The folder is deleted last, so if that fails the package is already gone from the map.
        deleteFolder(Paths.get(esbPackage.getHome()));
    }

    private static void deleteFolder(Path folder) throws IntegratePackageException {
        try {
            FileUtils.deleteDirectory(folder.toFile());
        } catch (IOException e) {
            throw new IntegratePackageException("Unable to delete [" + folder + "]", e);
        }
    }

    /** Compiles the package's Groovy sources under {@code code/} into {@code classes/}. */
    @Override
    public void compilePackage(String packageName) throws IntegratePackageException {
        ESBPackage esbPackage = require(packageName);
        Path code = esbPackage.getCodeHome();
        Path classes = Paths.get(esbPackage.getHome(), "classes");
        List<File> sources;
        // A missing code folder means no sources. The classes folder is wiped before compiling, so
        // a failed compile leaves it empty.
        try (Stream<Path> files = Files.exists(code) ? Files.walk(code) : Stream.empty()) {
            sources = files.filter(file -> file.toString().endsWith(".groovy")).map(Path::toFile).collect(Collectors.toList());
            deleteFolder(classes);
            Files.createDirectories(classes);
        } catch (IOException e) {
            throw new IntegratePackageException("Unable to read the code of package [" + packageName + "]", e);
        }
        CompilerConfiguration configuration = new CompilerConfiguration();
        configuration.setTargetDirectory(classes.toFile());
        // The compiler classpath is the file paths of the server class loader's URLs.
        configuration.setClasspathList(Arrays.stream(esbClassLoader.getURLs()).map(URL::getPath).collect(Collectors.toList()));
        configuration.addCompilationCustomizers(new ESBCompilerCustomizer(), new GroovyClassloaderCompilerCustomizer());
        ClassLoader previous = Thread.currentThread().getContextClassLoader();
        // The thread's context class loader is the package's during compilation and is restored in
        // finally, even when compilation fails.
        Thread.currentThread().setContextClassLoader(esbPackage.getClassLoader());
        try (GroovyClassLoader loader = new GroovyClassLoader(esbPackage.getClassLoader(), configuration)) {
            CompilationUnit unit = new CompilationUnit(configuration, null, loader);
            unit.addSources(sources.toArray(new File[0]));
            unit.compile();
        } catch (IOException | RuntimeException e) {
            throw new IntegratePackageException("Unable to compile package [" + packageName + "]: " + e.getMessage(), e);
        } finally {
            Thread.currentThread().setContextClassLoader(previous);
        }
        // Re-initialized so the package gets a new class loader over the freshly written classes.
        initializePackageComponents(packageName);
        postHandle(esbPackage, Package.Event.COMPILED);
    }

    @Override
    public Collection<ESBPackage> importPackage(File packageZip, boolean startOnCreate) throws IntegratePackageException {
        return importPackage(packageZip, startOnCreate, false);
    }

    @Override
    public Collection<ESBPackage> importPackage(File packageZip, boolean startOnCreate, boolean overwrite)
            throws IntegratePackageException {
        // The file stream is closed after the import, whatever the outcome.
        try (InputStream stream = Files.newInputStream(packageZip.toPath())) {
            return importPackage(stream, startOnCreate, overwrite);
        } catch (IOException e) {
            throw new PackageImportException("Unable to read [" + packageZip + "]", e);
        }
    }

    /**
     * Unzips one or more package folders, each with its {@code conf/package.xml}, into the
     * packages home, then loads them and starts them if asked.
     */
    @Override
    public Collection<ESBPackage> importPackage(InputStream stream, boolean startOnCreate, boolean overwrite)
            throws IntegratePackageException {
        Path staging;
        try {
            staging = Files.createTempDirectory("package-import");
        } catch (IOException e) {
            throw new PackageImportException("Unable to unzip the package", e);
        }
        try {
            return importPackage(stream, staging, startOnCreate, overwrite);
        } finally {
            // The staging folder is removed whether the import succeeds or fails; installed
            // folders have already been moved out of it.
            FileUtils.deleteQuietly(staging.toFile());
        }
    }

    private Collection<ESBPackage> importPackage(InputStream stream, Path staging, boolean startOnCreate, boolean overwrite)
            throws IntegratePackageException {
        try {
            ZipInputStream zip = new ZipInputStream(stream);
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                // Each entry is resolved inside staging and normalized. An entry such as ../../x
                // lands outside staging and ends the import with PackageFormatException.
                Path target = staging.resolve(entry.getName()).normalize();
                if (!target.startsWith(staging)) {
                    throw new PackageFormatException("Zip entry [%s] is outside the package", entry.getName());
                }
                if (entry.isDirectory()) {
                    Files.createDirectories(target);
                } else {
                    Files.createDirectories(target.getParent());
                    // Copies only the current entry, because ZipInputStream reads up to the end of
                    // that entry.
                    Files.copy(zip, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        } catch (IOException e) {
            throw new PackageImportException("Unable to unzip the package", e);
        }
        List<Path> folders;
        try (Stream<Path> files = Files.walk(staging)) {
            // A package folder is the grandparent of any conf/package.xml, and its folder name
            // becomes the package name. For example, entry shop/conf/package.xml gives package
            // shop.
            folders = files.filter(file -> file.endsWith(Paths.get("conf", DESCRIPTOR_FILE_NAME)))
                    .map(file -> file.getParent().getParent()).collect(Collectors.toList());
        } catch (IOException e) {
            throw new PackageImportException("Unable to read the package", e);
        }
        if (folders.isEmpty()) {
            throw new PackageFormatException("No package with a conf/%s found", DESCRIPTOR_FILE_NAME);
        }
        List<ESBPackage> imported = new ArrayList<>();
        for (Path folder : folders) {
            String name = folder.getFileName().toString();
            if (packages.containsKey(name)) {
                // Without overwrite, an existing name ends the import, and folders handled earlier
                // in this loop stay installed. With overwrite, the old package is stopped and
                // removed, and its folder is deleted, before the new one moves in.
                if (!overwrite) {
                    throw new PackageAlreadyExistException(name);
                }
                deletePackage(name);
            }
            Path home = Paths.get(ESBUtils.getPackagesHome(), name);
            try {
                // moveDirectory fails when the target folder already exists, for example an
                // unregistered folder with the same name.
                FileUtils.moveDirectory(folder.toFile(), home.toFile());
            } catch (IOException e) {
                throw new PackageImportException("Unable to install package [" + name + "]", e);
            }
            ESBPackage esbPackage = readDescriptor(home);
            packages.put(name, esbPackage);
            initializePackageComponents(name);
            imported.add(esbPackage);
        }
        // Packages are started only after all of them are installed, and in dependency order, so
        // imported packages can depend on each other. startOnCreate and enabled decide whether
        // each starts; autoStart is not consulted.
        for (ESBPackage esbPackage : inDependencyOrder(imported)) {
            if (startOnCreate && esbPackage.isEnabled()) {
                startPackage(esbPackage.getName());
            }
        }
        return imported;
    }

    @Override
    public void installJar(String packageName, Path path, String jarFileName) throws IntegratePackageException {
        ESBPackage esbPackage = require(packageName);
        try {
            Path jars = Paths.get(esbPackage.getHome(), "jars");
            Files.createDirectories(jars);
            // An existing jar of that name is replaced, and the package is then re-initialized so
            // its new class loader includes the jar.
            Files.copy(path, jars.resolve(jarFileName), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new IntegratePackageException("Unable to install jar [" + jarFileName + "]", e);
        }
        initializePackageComponents(packageName);
    }

    @Override
    public Path updateLogo(String packageName, InputStream logoStream) throws IntegratePackageException {
        ESBPackage esbPackage = require(packageName);
        Path logo = Paths.get("conf", "logo.png");
        try {
            Files.createDirectories(Paths.get(esbPackage.getHome(), "conf"));
            Files.copy(logoStream, Paths.get(esbPackage.getHome()).resolve(logo), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new IntegratePackageException("Unable to save the logo of package [" + packageName + "]", e);
        }
        // The returned path is relative to the package folder.
        return logo;
    }

    @Override
    public void configurePackage(String packageName, Package.Configuration configuration) throws IntegratePackageException {
        throw new IntegratePackageException("Package configurations are not supported");
    }

    @Override
    public Endpoint installEndpoint(String packageName, String serviceName, String content) throws IntegratePackageException {
        throw new IntegratePackageException("Installing endpoints from content is not supported");
    }

    @Override
    public void installService(String packageName, String service, String scope, String content) throws IntegratePackageException {
        throw new IntegratePackageException("Installing services from content is not supported");
    }

    // ------------------------------------------------------------------ descriptor

    private ESBPackage readDescriptor(Path folder) {
        ESBPackage esbPackage = new ESBPackage();
        esbPackage.setName(folder.getFileName().toString());
        // The folder name and a default context path are set first; values present in the XML are
        // then read into the same object over them.
        esbPackage.setContextPath("/" + esbPackage.getName());
        // XStream failures are runtime exceptions, which init catches per folder.
        xstream.fromXML(folder.resolve("conf").resolve(DESCRIPTOR_FILE_NAME).toFile(), esbPackage);
        return esbPackage;
    }

    private void writeDescriptor(ESBPackage esbPackage) throws IntegratePackageException {
        if (esbPackage.isCorePackage()) {
            return;
        }
        Path descriptor = Paths.get(esbPackage.getHome(), "conf", DESCRIPTOR_FILE_NAME);
        try {
            Files.createDirectories(descriptor.getParent());
            try (Writer writer = Files.newBufferedWriter(descriptor, StandardCharsets.UTF_8)) {
                xstream.toXML(esbPackage, writer);
            }
        } catch (IOException | UncheckedIOException e) {
            throw new IntegratePackageException("Unable to save package [" + esbPackage.getName() + "]", e);
        }
    }

    // ------------------------------------------------------------------ events

    @Override
    public void subscribe(PackageEventListener packageEventListener) {
        listeners.add(packageEventListener);
    }

    @Override
    public void unsubscribe(PackageEventListener packageEventListener) {
        listeners.remove(packageEventListener);
    }

    @Override
    public void preHandle(ESBPackage esbPackage, Package.Event packageEvent) {
        // Each listener runs even if an earlier one threw ToroException; the failure is only
        // logged.
        for (PackageEventListener listener : listeners) {
            try {
                listener.preHandle(esbPackage, packageEvent);
            } catch (ToroException e) {
                logger.error("Package listener failed before {} of [{}]: {}", packageEvent, esbPackage.getName(), e.getMessage());
            }
        }
    }

    @Override
    public void postHandle(ESBPackage esbPackage, Package.Event packageEvent) {
        // Listeners are isolated as in preHandle, and they see the package after its status has
        // already changed.
        for (PackageEventListener listener : listeners) {
            try {
                listener.postHandle(esbPackage, packageEvent);
            } catch (ToroException e) {
                logger.error("Package listener failed after {} of [{}]: {}", packageEvent, esbPackage.getName(), e.getMessage());
            }
        }
    }
}
