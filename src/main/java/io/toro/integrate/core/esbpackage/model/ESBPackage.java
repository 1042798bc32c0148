package io.toro.integrate.core.esbpackage.model;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Function;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableSet;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.thoughtworks.xstream.annotations.XStreamConverter;
import com.thoughtworks.xstream.annotations.XStreamOmitField;

import groovy.lang.GroovyRuntimeException;
import groovy.lang.GroovySystem;
import groovy.lang.MetaMethod;

import io.toro.integrate.StringMethods;
import io.toro.integrate.core.classloader.ESBPackageClassLoader;
import io.toro.integrate.core.exception.ToroException;
import io.toro.integrate.core.http.ESBHTTPConstants;
import io.toro.integrate.core.ipackage.Package;
import io.toro.integrate.core.util.BeanDefinitionRegistries;
import io.toro.integrate.core.util.DefaultTOROProperties;
import io.toro.integrate.core.util.DelegatingTOROProperties;
import io.toro.integrate.core.util.ESBLogger;
import io.toro.integrate.core.util.ESBUtils;
import io.toro.integrate.core.util.FileUtils;
import io.toro.integrate.core.util.PropertiesManager;
import io.toro.integrate.core.util.TOROProperties;
import io.toro.integrate.core.xml.xstream.ExplicitListConverter;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Supplier;
import java.util.regex.Pattern;

import javax.servlet.ServletContext;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import org.apache.commons.io.FilenameUtils;
import org.codehaus.groovy.reflection.CachedClass;
import org.codehaus.groovy.runtime.m12n.ExtensionModule;
import org.codehaus.groovy.runtime.metaclass.MetaClassRegistryImpl;
import org.codehaus.groovy.util.FastArray;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.AbstractXmlApplicationContext;
import org.springframework.util.CollectionUtils;

/**
 * Represents a ESB package. A ESB Package is simply a folder in the
 * ${package-home} directory.
 */
@Deprecated
@XmlRootElement
@XStreamAlias("esb-package")
@XmlAccessorType(XmlAccessType.NONE)
@XmlType(
        propOrder = { "id", "name", "status", "contextPath", "credentialsPage", "version", 
                "enabled", "readOnly", "autoStart",
                "dependsOnPackages", "startupServices",
                "shutdownServices", "jmsDestinations",
                "endpoints" })
@SuppressWarnings("deprecation")
public class ESBPackage implements Package
{
    @XStreamOmitField
    protected static final ESBLogger logger = new ESBLogger(ESBPackage.class);

    /**
     * Directory name for the ESB package's code.
     */
    public static final String DIR_CODE = "code";

    /**
     * Default file name of the ESB package's properties.
     */
    @XStreamOmitField
    public static final String DEFAULT_PACKAGE_PROPERTIES_FILE_NAME =
            "package.properties";

    /**
     * Names of the system packages.
     */
    private final static List<String> SYSTEM_PACKAGE;
    // The list cannot be modified, so isSystemPackage always answers from this single name.
    static
    {
        // Make the source initialization effectively read-only
        List<String> packages = new ArrayList<String>();
        packages.add("core");
        SYSTEM_PACKAGE = Collections.unmodifiableList(packages);
    }

    private transient FileSystem fileSystem;
    private transient Path packagesHome;

    // Fair lock: waiting threads acquire it roughly in arrival order.
    @XStreamOmitField
    private ReadWriteLock readWriteLock = new ReentrantReadWriteLock(true);

    /**
     * In memory copy of the properties as read from the filesystem.
     */
    @XStreamOmitField
    private final transient AtomicReference<TOROProperties> properties =
            new AtomicReference<>();

    @NotNull
    @XmlElement
    @XStreamOmitField
    @Size(min = 1, max = 50)
    private String name;

    @XmlElement
    @XStreamAsAttribute
    @XStreamAlias("context-path")
    private String contextPath;

    /**
     * Actually holds a url pointing to the documentation page for that package.
     * This is used as a hook to expose documentation to ESB users.
     */
    @XmlElement
    @XStreamAsAttribute
    @XStreamAlias("documentation-page")
    private URI docPage;

    @NotNull
    @XmlElement
    @XStreamAsAttribute
    @Size(min = 1, max = 255)
    private String id;

    @NotNull
    @XmlElement
    @XStreamAsAttribute
    @XStreamAlias("version")
    @Size(min = 1, max = 255)
    private String version = "1.0";

    @XmlElement
    @XStreamAsAttribute
    @XStreamAlias("credentials-page")
    private URI credentialsPage;

    @XmlElement
    @XStreamAsAttribute
    private boolean enabled = true;

    @XmlElement
    @XStreamAsAttribute
    private boolean readOnly = false;

    @XmlElement
    @XStreamAsAttribute
    private boolean autoStart = true;

    @XmlElement(name = "dependsOn")
    @XStreamAlias("depends-on-packages")
    @XStreamConverter(value = ExplicitListConverter.class, strings = {
        "package-name" })
    private LinkedList<String> dependsOnPackages = new LinkedList<String>();

    @XStreamAlias("startup-services")
    @XmlElement(name = "startupServices")
    @XStreamConverter(value = ExplicitListConverter.class, strings = {
        "startup-service" })
    private LinkedList<String> startupServices = new LinkedList<String>();

    @XStreamAlias("shutdown-services")
    @XmlElement(name = "shutdownServices")
    @XStreamConverter(value = ExplicitListConverter.class, strings = {
        "shutdown-service" })
    private LinkedList<String> shutdownServices = new LinkedList<String>();

    @XStreamAlias("jms-destinations")
    @XmlElement(name = "jmsDestinations")
    private LinkedList<JMSDestination> jmsDestinations =
            new LinkedList<JMSDestination>();

    @XStreamAlias("spring-contexts")
    @XStreamConverter(value = ExplicitListConverter.class, strings = {
        "context-file" })
    private LinkedList<String> springContextFiles = new LinkedList<String>();

    @XStreamAlias("endpoints")
    @XmlElement(name = "endpoints")
    private LinkedList<Endpoint> endpoints = new LinkedList<Endpoint>();

    @XStreamAlias("solr-cores")
    private LinkedList<SolrCore> solrCores = new LinkedList<SolrCore>();

    @XStreamOmitField
    private InitializationStatus initializationStatus =
            new InitializationStatus();

    @XStreamOmitField
    private ServletContext servletContext;

    @XStreamOmitField
    private ApplicationContext springContext; //FIXME shouldn't have a reference on the spring context here

    @XStreamOmitField
    @XmlElement(name = "status")
    private Package.Status status = Package.Status.STOPPED;

    /**
     * Keeps track of the error a package has incurred upon startup.
     */
    @XStreamOmitField
    private Throwable startupError;

    @XStreamOmitField
    private ClassLoader classLoader;

    @XStreamOmitField
    private ClassLoader wrappedClassLoader = null;

    @XStreamOmitField
    private Map<CachedClass, List<MetaMethod>> extensionModuleMethods =
            new HashMap<>();

    @XStreamOmitField
    private List<String> extensionModuleNames = new ArrayList<>();

    @XStreamOmitField
    private String previousPackagePropertiesPrefix = "";

    //-------------------------------------------------------------------------
    // tracks if we have performed the initializations (i.e. loading endpoints)
    //-------------------------------------------------------------------------

    public void setInitializationStatus(
            InitializationStatus initializationStatus)
    {
        this.initializationStatus = initializationStatus;
    }

    public InitializationStatus getInitializationStatus()
    {
        return initializationStatus;
    }

    //-------------------------------------------------------------------------
    // additional properties, not part of JAXB
    //-------------------------------------------------------------------------
    /**
     * Creates a new ESB Package object with default file system and package
     * home.
     */
    public ESBPackage()
    {
        this(FileSystems.getDefault(), Paths.get(ESBUtils.getPackagesHome()));
    }

    /**
     * Creates a new ESB Package object with mentioned {@code filesystem}
     * containing the items of this package.
     * 
     * @param fileSystem        Filesystem associated with this package.
     * @param packagesHome      The Toro package directory.
     * @throws NullPointerException     for null arguments.
     */
    ESBPackage( FileSystem fileSystem, Path packagesHome )
    {
        this.fileSystem = Objects.requireNonNull( fileSystem, "null file system" );
        this.packagesHome = Objects.requireNonNull( packagesHome, "null package home" );
    }

    /**
     * Minimum copy constructor
     * Copies: Mutable fields
     * Does not copy: ReadWriteLock (each instance should have it's own),
     *                PackageProperties (each instance should have it's own
     *                lazily loaded properties)
     *
     * @param esbPackage the ESBPackage that you want to use to make a new
     * ESBPackage
     */
    public ESBPackage(ESBPackage esbPackage)
    {
        this.name = esbPackage.getName();
        this.contextPath = esbPackage.getContextPath();
        this.docPage = esbPackage.getDocPage();
        this.id = esbPackage.getId();
        this.version =  esbPackage.getVersion();
        this.enabled = esbPackage.isEnabled();
        this.readOnly = esbPackage.isReadOnly();
        this.autoStart = esbPackage.isAutoStart();
        this.dependsOnPackages =
            new LinkedList<String>(esbPackage.getDependsOnPackages());
        this.startupServices =
            new LinkedList<String>(esbPackage.getStartupServices());
        this.shutdownServices =
            new LinkedList<String>(esbPackage.getShutdownServices());
        this.jmsDestinations =
            new LinkedList<JMSDestination>(esbPackage.getJmsDestinations());
        this.springContextFiles =
            new LinkedList<String>(esbPackage.getSpringContextFiles());

        this.endpoints =
            new LinkedList<Endpoint>(esbPackage.getEndpoints());

        this.solrCores = new LinkedList<SolrCore>(esbPackage.getSolrCores());

        this.servletContext = esbPackage.getServletContext();
        this.springContext = esbPackage.getSpringContext();
        this.status = esbPackage.getStatus();
        this.startupError = esbPackage.getStartupError();
        this.credentialsPage = esbPackage.getCredentialsPage();

        this.extensionModuleMethods = esbPackage.getExtensionModuleMethods();
        this.fileSystem = FileSystems.getDefault();
        this.packagesHome = Paths.get(ESBUtils.getPackagesHome());
    }

    /* **************************************************** */
    /* Utility methods */
    /* **************************************************** */

    /**
     * Keeps track of whether or not this ESBPackage is a system package.
     * 
     * @return True if this is a system package, false otherwise.
     */
    public static boolean isSystemPackage(String name)
    {
        return SYSTEM_PACKAGE.contains(name);
    }

    /**
     * Keeps track of whether or not this ESBPackage is a system package.
     * 
     * @return True if this is a system package, false otherwise.
     */
    public boolean isSystemPackage()
    {
        return isSystemPackage(this.name);
    }

    /* **************************************************** */
    /* Setters / Getters */
    /* **************************************************** */
    public String getName()
    {
        return this.name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getId()
    {
        return this.id;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    public String getVersion()
    {
        return this.version;
    }

    public void setVersion(String version)
    {
        this.version = version;
    }

    public URI getDocPage()
    {
        return docPage;
    }

    public void setDocPage(URI docPage)
    {
        // An empty URI is stored as null, so only null means that no page is set.
        if (docPage == null || docPage.toString().isEmpty())
        {
            this.docPage = null;
        }
        else
        {
            this.docPage = docPage;
        }
    }

    public String getContextPath()
    {
        if (contextPath != null && contextPath.matches("https?://.*"))
        {
            return "/".concat(getName());
        }
        else
        {
            return contextPath;
        }
    }

    public void setContextPath(String contextPath)
    {
        this.contextPath = contextPath;
    }

    // Gets the page that will contain the credentials information
    public URI getCredentialsPage()
    {
        return credentialsPage;
    }

    // Sets the page that will contain the credentials information
    public void setCredentialsPage(URI credentialsPage)
    {
        // An empty URI is stored as null, so only null means that no page is set.
        if (credentialsPage == null || credentialsPage.toString().isEmpty())
        {
            this.credentialsPage = null;
        }
        else
        {
            this.credentialsPage = credentialsPage;
        }
    }

    /**
     * Tells is this package is to be loaded when the ESB is initializing.
     * 
     * @return True if required, false otherwise.
     */
    public boolean isEnabled()
    {
        return enabled;
    }

    /**
     * Sets whether this package is to be loaded when the ESB first starts up.
     * 
     * @param enabled
     *            True if it is to be loaded, false if it is not to be loaded.
     */
    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }

    public boolean isReadOnly()
    {
        return readOnly;
    }

    public void setReadOnly(boolean readOnly)
    {
        this.readOnly = readOnly;
    }

    /**
     * Tells is this package will be started when it is being initialized.
     * 
     * @return True if required, false otherwise.
     */
    public boolean isAutoStart()
    {
        return autoStart;
    }

    public void setAutoStart(boolean autoStart)
    {
        this.autoStart = autoStart;
    }

    public List<String> getDependsOnPackages()
    {
        return new LinkedList<String>(dependsOnPackages);
    }

    public void setDependsOnPackages(LinkedList<String> dependsOnPackages)
    {
        this.dependsOnPackages = dependsOnPackages;
    }

    public List<String> getStartupServices()
    {
        return new LinkedList<String>(startupServices);
    }

    public void setStartupServices(LinkedList<String> startupServices)
    {
        this.startupServices = startupServices;
    }

    public List<String> getShutdownServices()
    {
        return new LinkedList<String>(shutdownServices);
    }

    public void setShutdownServices(LinkedList<String> shutdownServices)
    {
        this.shutdownServices = shutdownServices;
    }

    public List<JMSDestination> getJmsDestinations()
    {
        return new LinkedList<JMSDestination>(jmsDestinations);
    }

    public void setJmsDestinations(LinkedList<JMSDestination> jmsQueues)
    {
        this.jmsDestinations = jmsQueues;
    }

    public List<String> getSpringContextFiles()
    {
        return new LinkedList<String>(springContextFiles);
    }

    public void setSpringContextFiles(LinkedList<String> springContextFiles)
    {
        this.springContextFiles = springContextFiles;
    }

    public List<Endpoint> getEndpoints()
    {
        // Null or empty lists are replaced, and each endpoint's back-reference is reset on every
        // call. The live list is returned, unlike the other list getters, so addEndpoint and
        // deleteEndpoint change this package directly.
        if (CollectionUtils.isEmpty(endpoints))
        {
            endpoints = new LinkedList<Endpoint>();
        }

        for (Endpoint ep : endpoints)
        {
            ep.setPackage(this);
        }

        return endpoints;
    }

    public void setEndpoints(LinkedList<Endpoint> endpoints)
    {
        this.endpoints = endpoints;
    }

    public void addEndpoint(Endpoint endpoint)
    {
        this.getEndpoints().add(endpoint);
    }

    // Returns the first endpoint with that exact name. Returns null for an empty name or no match.
    public Endpoint getEndpoint(String name)
    {
        if (StringMethods.isEmpty(name))
        {
            return null;
        }

        for (Endpoint ep : this.getEndpoints())
        {
            if (name.equals(ep.getName()))
            {
                return ep;
            }
        }

        return null;
    }

    public void deleteEndpoint(String endpointName)
    {
        // The package-name check ignores case, unlike isCorePackage.
        if ("core".equalsIgnoreCase(name))
        {
            return; // We can't delete any endpoints form the "core" package.
        }

        // When no endpoint matches, remove(null) leaves the list unchanged.
        this.getEndpoints().remove(this.getEndpoint(endpointName));
    }

    public List<SolrCore> getSolrCores()
    {
        // A null list yields a fresh empty list that is not stored, so additions to it are not
        // kept.
        return solrCores != null ? solrCores : new ArrayList<SolrCore>();
    }

    public void setSolrCores(LinkedList<SolrCore> solrCores)
    {
        this.solrCores = solrCores;
    }

    public Package.Status getStatus()
    {
        Package.Status status;

        synchronized (this.status)
        {
            status = this.status;
        }

        return status;
    }

    public void setStatus(Package.Status status)
    {
        synchronized (this.status)
        {
            this.status = status;
        }
    }

    public boolean isStarted()
    {
        return getStatus() == Package.Status.STARTED;
    }

    public boolean isStartedWithError()
    {
        return getStatus() == Package.Status.STARTED_WITH_ERROR;
    }

    public boolean isPendingStart()
    {
        return getStatus() == Package.Status.PENDING_START;
    }

    public boolean isStopped()
    {
        return getStatus() == Package.Status.STOPPED;
    }

    public boolean isError()
    {
        return getStatus() == Package.Status.ERROR;
    }

    /**
     * Provides the exception that occurred during startup and that caused this
     * package to transition into an error state.
     * 
     * @return The throwable that was raised during the attempt to start the
     *         package. Will be null if there was no exception or we'd rather
     *         not provide it.
     */
    public Throwable getStartupError()
    {
        return this.startupError;
    }

    /**
     * Sets the exception that occurred during startup and that caused this
     * package to transition into an error state.
     * 
     * @param startupError
     *            The throwable that was raised during the attempt to start the
     *            package. Will be null there was no exception.
     */
    public void setStartupError(Throwable startupError)
    {
        this.startupError = startupError;
    }

    public ServletContext getServletContext()
    {
        this.readWriteLock.readLock().lock();
        try
        {
            return servletContext;
        } finally
        {
            this.readWriteLock.readLock().unlock();
        }
    }

    // Registers this package as a servlet context attribute. It then discards the wrapped loader,
    // because the servlet context's class loader takes precedence as its parent.
    public void setServletContext(ServletContext servletContext)
    {
        this.readWriteLock.writeLock().lock();
        try
        {
            this.servletContext = servletContext;
            if (this.servletContext != null)
            {
                this.servletContext.setAttribute(ESBHTTPConstants.ESB_PACKAGE, this);
            }

            // Fix up classloader stuff
            reloadClassLoader();
        } finally
        {
            this.readWriteLock.writeLock().unlock();
        }
    }

    public ClassLoader getPackageClassLoader()
    {
        this.readWriteLock.readLock().lock();
        try
        {
            return this.classLoader;
        } finally
        {
            this.readWriteLock.readLock().unlock();
        }
    }

    // Replaces the package class loader. A previous URLClassLoader is closed first, and a close
    // failure is ignored. The wrapped loader is then discarded so it gets rebuilt over the new
    // one.
    public void setPackageClassLoader(ClassLoader classLoader)
    {
        this.readWriteLock.writeLock().lock();
        try
        {
            if (this.classLoader != null && this.classLoader instanceof URLClassLoader)
            {
                // Ensure that we close the old classloader
                try
                {
                    ((URLClassLoader) this.classLoader).close();
                } catch (IOException e)
                {
                    // Just ignore :)
                }
            }
            this.classLoader = classLoader;

            // Fix up classloader stuff
            reloadClassLoader();
        } finally
        {
            this.readWriteLock.writeLock().unlock();
        }
    }

    public Map<CachedClass, List<MetaMethod>> getExtensionModuleMethods()
    {
        return extensionModuleMethods;
    }

    public void setExtensionModuleMethods(
            Map<CachedClass, List<MetaMethod>> extensionModuleMethods)
    {
        this.extensionModuleMethods = extensionModuleMethods;
    }

    // Discards the wrapped loader so the next getClassLoader rebuilds it. Called from
    // setServletContext and setPackageClassLoader while they already hold the write lock, which is
    // reentrant.
    public void reloadClassLoader()
    {
        this.readWriteLock.writeLock().lock();
        try
        {
            // Get rid of our existing classloader
            if (this.wrappedClassLoader != null
                && this.wrappedClassLoader instanceof URLClassLoader)
            {
                // Close the existing classloader
                try
                {
                    // Extension methods are unregistered before the loader that defined them is
                    // closed. Any failure is printed, and the wrapper is still cleared below.
                    removeExtensionModules();
                    ((URLClassLoader) this.wrappedClassLoader).close();
                } catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
            this.wrappedClassLoader = null;
        } finally
        {
            this.readWriteLock.writeLock().unlock();
        }
    }

    /* **************************************************** */
    /* Extension modules */
    /* **************************************************** */
    public void loadExtensionModules() throws ToroException
    {
        try
        {
            Enumeration<URL> resources = this.getClassLoader()
                    .getResources("META-INF/services/org.codehaus.groovy.runtime.ExtensionModule");
            
            while (resources.hasMoreElements())
            {
                URL url = resources.nextElement();

                // We don't want to add extension modules that are not in this package.
                String path = url.toString();
                // Strips the protocol and its colon. For example,
                // "file:/pk/demo/code/META-INF/..." becomes "/pk/demo/code/META-INF/...", which is
                // then tested against getHome().
                path = path.substring(url.getProtocol().length() + 1);
                if (!FileUtils.isChildOf(this.getHome(), path))
                {
                    continue;
                }
                
                try
                {
                    Properties moduleProperties = new Properties();
                    InputStream stream = url.openStream();
                    
                    logger.debugIfEnabled("Adding extension module defined in " + url);

                    try
                    {
                        moduleProperties.load(stream);
                    }
                    finally
                    {
                        stream.close();
                    }
                    // Module names are kept so removeExtensionModules can unregister them from the
                    // module registry later.
                    extensionModuleNames
                            .add(moduleProperties.getProperty("moduleName"));

                    MetaClassRegistryImpl metaClassRegistry = (MetaClassRegistryImpl) GroovySystem
                            .getMetaClassRegistry();

                    // This is the shared extensionModuleMethods map, so it accumulates methods
                    // across modules and across calls until removeExtensionModules clears it.
                    Map<CachedClass, List<MetaMethod>> map = getExtensionModuleMethods();
                    // Only a read lock is needed to read wrappedClassLoader. When called from
                    // getClassLoader, the thread already holds the write lock.
                    readWriteLock.readLock().lock();
                    try {
                      metaClassRegistry.registerExtensionModuleFromProperties(moduleProperties, wrappedClassLoader, map);
                    }
                    finally {
                      readWriteLock.readLock().unlock();
                    }

                    // Create some new mop methods
                    Iterator<Map.Entry<CachedClass, List<MetaMethod>>> it = map
                            .entrySet().iterator();
                    // Every class in the accumulated map gets its methods added again, including
                    // classes registered by earlier modules.
                    while (it.hasNext())
                    {
                        Map.Entry<CachedClass, List<MetaMethod>> e = it.next();
                        CachedClass cls = e.getKey();
                        cls.addNewMopMethods(e.getValue());
                    }
                    
                    logger.debugIfEnabled("Adding extension module defined in " + url + " complete");
                }
                catch (GroovyRuntimeException e)
                {
                    logger.warn("Unable to add extension module. Error: " + e.getMessage());
                }
            }
        } catch (Exception ex)
        {
            throw new ToroException("Error loading package " + this.getName()
                    + " extension modules. Error:" + ex.getMessage(), ex);
        }
    }

    // Reverses loadExtensionModules: unregisters the modules by name, strips their methods from
    // each class and from the registry's instance methods, then empties the tracking map and name
    // list. It returns at once when nothing was registered.
    public void removeExtensionModules() throws ToroException
    {
        if (extensionModuleMethods.isEmpty() && extensionModuleNames.isEmpty())
        {
            return;
        }
        try
        {
            MetaClassRegistryImpl metaClassRegistry = (MetaClassRegistryImpl) GroovySystem
                    .getMetaClassRegistry();
            for (String moduleName : extensionModuleNames)
            {
                ExtensionModule em = metaClassRegistry.getModuleRegistry()
                        .getModule(moduleName);
                if (em != null)
                {
                    metaClassRegistry.getModuleRegistry().removeModule(em);
                }
            }
            extensionModuleNames.clear();

            Map<CachedClass, List<MetaMethod>> map = getExtensionModuleMethods();
            FastArray instanceMethods = metaClassRegistry.getInstanceMethods();
            // Works on a copy of the registry's instance method array. Matching methods are
            // removed from the copy, and the copy is written back into the FastArray.
            List<Object> metaMethods = new ArrayList<Object>(
                    Arrays.asList(instanceMethods.getArray()));
            Iterator<Map.Entry<CachedClass, List<MetaMethod>>> it = map
                    .entrySet().iterator();
            while (it.hasNext())
            {
                Map.Entry<CachedClass, List<MetaMethod>> e = it.next();
                CachedClass cls = e.getKey();

                MetaMethod[] methods = cls.getNewMetaMethods();
                List<MetaMethod> keepMethods = new ArrayList<MetaMethod>();
                for (MetaMethod metaMethod : methods)
                {
                    // A method is kept unless it is one this package registered for that class.
                    if (!e.getValue().contains(metaMethod))
                    {
                        keepMethods.add(metaMethod);
                    } else
                    {
                        metaMethods.remove(metaMethod);
                    }
                }
                cls.setNewMopMethods(keepMethods);

                instanceMethods.clear();
                instanceMethods.addAll(metaMethods);
            }
            map.clear();

            // Removes every entry the registry iterates over, not only those for this package's
            // classes.
            Iterator iterator = metaClassRegistry.iterator();
            while (iterator.hasNext())
            {
                iterator.remove();
            }
        } catch (Exception ex)
        {
            throw new ToroException("Error removing package " + this.getName()
                    + " extension modules. Error:" + ex.getMessage(), ex);
        }
    }


    /* **************************************************** */
    /* Methods for accessing classloaders */
    /* **************************************************** */
    /**
     * This method is useful when detecting the class loader to use when creating a web application.
     * The classloader is selected in the following order:
     * 1. The servlet context's classloader
     * 2. The package classloader
     * 3. The classloader for this class. (The current classloader)
     * @return The classloader
     */
    public ClassLoader getParentClassLoader()
    {
        // Runs on its own when called directly, or nested under getClassLoader's write lock.
        this.readWriteLock.readLock().lock();
        try
        {
            ServletContext context = getServletContext();
            if (context != null && context.getClassLoader() != null)
            {
                return context.getClassLoader();
            }
            else if (classLoader != null)
            {
                return classLoader;
            }
            else
            {
                return getClass().getClassLoader();
            }
        } finally
        {
            this.readWriteLock.readLock().unlock();
        }
    }

    // Builds the wrapped class loader lazily under the write lock, then returns it under the read
    // lock. The write lock is reentrant and the read lock can be taken while holding it, so the
    // nested calls to getParentClassLoader, getServletContext and loadExtensionModules do not
    // deadlock.
    public ClassLoader getClassLoader()
    {
        this.readWriteLock.writeLock().lock();
        try
        {
            // A null wrapper means it was never built or was discarded by reloadClassLoader.
            // Either way it is rebuilt here from the current servlet context or package class
            // loader.
            if (this.wrappedClassLoader == null)
            {
                // Construct the new classloader
                ClassLoader innerClassLoader = getParentClassLoader();
                // Read-only packages get no code URL. The parent loader is wrapped in an
                // ESBPackageClassLoader unless it already is one, and is used as is when null.
                if (this.isReadOnly())
                {
                    if (!(innerClassLoader instanceof ESBPackageClassLoader)
                        && innerClassLoader != null)
                    {
                        // Read only packages require a ESBPackageClassLoader in
                        // order to pick up endpoints from the package directory
                        // if they are not loaded yet.
                        innerClassLoader =
                                new ESBPackageClassLoader(getName(),
                                        new URL[0], innerClassLoader);
                    }
                    this.wrappedClassLoader = innerClassLoader;
                }
                else
                {
                    // Writable packages add the code directory only when it exists. A package
                    // without one still gets its own ESBPackageClassLoader, with no URLs.
                    List<URL> urls = new ArrayList<URL>(1);
                    try
                    {
                        if (Files.exists(this.getCodeHome()))
                        {
                            urls.add(this.getCodeHome().toUri().toURL());
                        }
                        this.wrappedClassLoader =
                                new ESBPackageClassLoader(this.getName(),
                                        urls.toArray(new URL[] {}),
                                        innerClassLoader);
                    } catch (MalformedURLException e)
                    {
                        e.printStackTrace();
                    }
                }
                
                // Load extension modules when they are required
                Path libDir = Paths.get(getHome(), "lib");
                Path jarDir = Paths.get(getHome(), "jars");
                if (Files.exists(libDir) || Files.exists(jarDir))
                {
                    try
                    {
                        // Reenters getClassLoader while still holding the write lock. By then
                        // wrappedClassLoader has been assigned, so the inner call just returns it.
                        this.loadExtensionModules();
                    } catch (ToroException ex)
                    {
                        // A failure to load extension modules is only logged; the class loader is
                        // still returned.
                        logger.warn(String.format(
                            "Unable to load Integrate package ['%s'] extension module. Reason: %s",
                            name, ex.getMessage()));
                    }
                }
            }
        } finally
        {
            this.readWriteLock.writeLock().unlock();
        }

        this.readWriteLock.readLock().lock();
        try
        {
            return wrappedClassLoader;
        } finally
        {
            this.readWriteLock.readLock().unlock();
        }
    }

    /* **************************************************** */
    /* Methods for Spring Beans */
    /* **************************************************** */

    /**
     * Provides the spring context of this package.
     * 
     * @return the spring context, or null if none was set.
     */
    public ApplicationContext getSpringContext()
    {
        return springContext;
    }

    /**
     * Sets the spring context for this package. The core package uses the
     * given context as is; other packages get a child context of it.
     * 
     * @param parentSpringContext
     *            The parent spring context. Null clears the context.
     */
    public void setSpringContext(ApplicationContext parentSpringContext)
    {
        if (parentSpringContext == null)
        {
            this.springContext = null;
        }
        else
        {
            this.springContext =
                    isCorePackage() ? parentSpringContext
                            : new ESBPackageXmlApplicationContext(
                                    parentSpringContext);
        }
    }

    /* **************************************************** */
    /* Methods for Paths */
    /* **************************************************** */
    /**
     * Provides the filesystem path to the home directory for this package.
     * 
     * @return The filesystem path to the home directory for this package.
     */
    public String getHome()
    {
        // The core package lives at the installation home; every other package lives at
        // packagesHome/<name>.
        if ("core".equals(this.getName()))
        {
            return ESBUtils.getHome();
        }
        // Always ends with a separator, for example "/opt/pk/demo/" for packagesHome /opt/pk and
        // name "demo". getJarHome, getJavaClassHome and isWebApplication append to it directly.
        return packagesHome.resolve(this.getName()).toAbsolutePath()
            + File.separator;
    }

    /**
     * Provides the logo for a package.
     * 
     * @return A stream of the logo image of a package, or null if it cannot be read.
     */
    public InputStream getLogo()
    {
        try
        {
            // Returns null when the logo is missing or unreadable. The caller closes the returned
            // stream.
            return Files.newInputStream(getFileSystem().getPath(getHome(),
                    "conf", "logo.png"));
        } catch (IOException e)
        {
            return null;
        }
    }

    public Path getCodeHome()
    {
       // Normalized before use so that relative segments in the home path do not end up in the
       // code path.
       return getFileSystem().getPath(FilenameUtils.normalize(this.getHome()), DIR_CODE);
    }

    @Deprecated
    public String getGroovyHome()
    {
        return getCodeHome().toAbsolutePath().toString() + File.separator;
    }

    @Deprecated
    public String getJavaScriptHome()
    {
        return getCodeHome().toAbsolutePath().toString() + File.separator;
    }

    public String getJavaClassHome()
    {
        return getHome() + "classes" + File.separator;
    }

    @Deprecated
    public String getJavaSourceHome()
    {
        return getCodeHome().toAbsolutePath().toString() + File.separator;
    }

    @Deprecated
    public String getCoderHome()
    {
        return getCodeHome().toAbsolutePath().toString() + File.separator;
    }

    public String getJarHome()
    {
        return getHome() + "jars" + File.separator;
    }

    /**
     * Provides a set of the bean names from the spring context.
     * @return A set of bean names.
     */
    public Set<String> getSpringBeans()
    {
        // Without a context the set is empty and cannot be changed. Otherwise a fresh set is
        // built, which for a child context holds only the names from the package's XML.
        if (springContext == null)
        {
            return ImmutableSet.<String>of();
        }
        Set<String> beans = new HashSet<String>();
        for (String beanName : springContext.getBeanDefinitionNames())
        {
            beans.add(beanName);
        }
        return beans;
    }

    public Set<File> getJarFiles()
    {
        return new HashSet<File>(getJarFileMap().values());
    }
    
    private Map<String, File> getJarFileMap()
    {
        return getServiceFileMap("jar");
    }

    public Set<String> getClassFiles()
    {
        return getServiceFileMap("classes").keySet();
    }

    public Set<String> getJavaSources()
    {
        return getServiceFileMap("java").keySet();
    }

    public Set<String> getGroovyScripts()
    {
        return getServiceFileMap("groovy").keySet();
    }

    public Set<String> getGloopServices()
    {
        return getServiceFileMap("gloop").keySet();
    }

    public Set<String> getFluxServices()
    {
        return getServiceFileMap("flux").keySet();
    }

    /**
     * Provides the physical file corresponding to the service. A logical service is mapped to
     * a physical file in the file system based on its <prefix>:<logical_name>. For instance,
     * groovy:greetingService refers to a groovy class com/example/greetingService.groovy
     * @param serviceFile The logical service name. Note: case-sensitive. 
     * @return The physical file that implements that logical service. The actual file may or may not exists.
     * Note: The actual file may exists in the file system, but it may not be loaded by the package.
     */
    public File getServiceFile(String serviceFile)
    {
        if (StringMethods.isEmpty(serviceFile))
        {
            return null;
        }
        if (!StringMethods.contains(serviceFile, ":"))
        {
            throw new IllegalArgumentException(
                    "Service type is unknown. " +
                    "It may be due to improperly formatted service name. Format: <service_type>:<service_name>");
        }
        // Splits at the first colon only. For example, "groovy:com.x.Greeting" looks up
        // "com.x.Greeting" in the groovy map, case-sensitively.
        String[] service = StringMethods.split(serviceFile, ":", 2);
        if (service.length != 2)
        {
            throw new IllegalArgumentException(
                    "Service name is improperly formatted. " +
                    "Format: <service_type>:<service_name>");
        }
        return getServiceFileMap(service[0]).get(service[1]);
    } 
    
    public File getServiceFile(String prefix, String fileName) {
    	if (StringMethods.isEmpty(prefix)) {
    		throw new IllegalArgumentException(
                    "Service type unknown");
    	}
    	return getServiceFileMap(prefix).get(fileName);
    }

    /**
     * Provides the files for a given prefix.
     * @param prefix The service type, such as {@code groovy} or {@code jar}.
     * @return Map of the service names to their files; empty for unsupported prefixes.
     */
    public Map<String, File> getServiceFileMap(String prefix)
    {
        // Unsupported prefixes, including null, yield an empty map rather than an error.
        String[] supportedPrefixes = new String[] { "groovy", "java", "classes", "javascript", "gloop", "flux", "jar" };
        if (Arrays.stream(supportedPrefixes).
                noneMatch(supportedPrefix -> supportedPrefix.equals(prefix)))
        {
            return Collections.emptyMap();
        }
        
        Function<File, String> nameTransformer = null;
        String extension;
        final File serviceFileDirectory;
        
        if (prefix.equals("classes"))
        {
            extension = "class";
            serviceFileDirectory = new File(this.getJavaClassHome());
        }
        else if (prefix.equals("javascript"))
        {
            extension = "js";
            serviceFileDirectory = this.getCodeHome().toFile();
        }
        else if (prefix.equals("jar"))
        {
            // Jar keys are plain file names with extension, for example "util.jar". If two jars
            // share a name in different subdirectories, only one is kept.
            extension = prefix;
            nameTransformer = File::getName;
            serviceFileDirectory = new File(this.getJarHome());
        }
        else
        {
            extension = prefix;
            serviceFileDirectory = this.getCodeHome().toFile();
        }
        
        if (nameTransformer == null)
        {
            String separator = Pattern.quote(File.separator);
            // Turns a file's path below the directory into a dotted name without extension. For
            // example, with directory /pk/demo/code, the file /pk/demo/code/com/x/Greeting.groovy
            // gives "com.x.Greeting". The +1 drops the separator after the directory.
            nameTransformer = (file) -> {
                String className = file.getAbsolutePath().substring(serviceFileDirectory.getAbsolutePath().length() + 1)
                                       .replaceAll(separator, ".");
                className = className.substring(0, className.length() - extension.length() - 1);
                return className;
            };
        }

        Map<String, File> fileList = new HashMap<>();
        if (serviceFileDirectory != null
                && serviceFileDirectory.exists())
        {
            Collection<File> files = FileUtils.listFiles(serviceFileDirectory, new String[] {extension}, true);

            for (File file : files)
            {
                String key = nameTransformer.apply(file);
                fileList.put(key, file);
            }
        }
        
        return fileList;
    }

    public Set<String> getJavaScripts()
    {
        return getServiceFileMap("javascript").keySet();
    }

    public String getProperty(String name) throws ToroException
    {
        return getProperty(name, null);
    }

    public String getProperty(String name, String defaultValue) throws ToroException
    {
        return (String) getProperties().getOrDefault(name, defaultValue);
    }

    public String removeProperty(String name) throws ToroException
    {
        return (String) getProperties().remove(name);
    }

    public String setProperty(String key, String value) throws ToroException
    {
        return (String) getProperties().put(key, value);
    }

    // Cached per prefix. A change in the package.prefix system property discards the cached
    // properties and loads them again on the next call. The first call always loads, because the
    // reference starts empty.
    public TOROProperties getProperties()
    {
        String prefix = packagePrefix.get();
        if (this.properties.get() != null
                && previousPackagePropertiesPrefix.equals(prefix))
        {
            return this.properties.get();
        }

        ESBLogger logger = new ESBLogger(LoggerFactory.getLogger(String.format("ESBPackage [%s]", getName())));
        String filename = DEFAULT_PACKAGE_PROPERTIES_FILE_NAME;
        Path conf = getFileSystem().getPath(getHome(), "conf", "properties");
        Path mainProperties = conf.resolve(filename);

        // Falls back to conf/package.properties when conf/properties/package.properties is
        // missing. The override file is then looked up beside it as well.
        if (!Files.exists(mainProperties))
        {
            Path oldConf = conf.getParent();
            Path oldProperties = oldConf.resolve(filename);
            if (Files.exists(oldProperties))
            {
                // Just log a warning, don't migrate to avoid collisions for
                // read-only packages, which are non-writable by design
                logger.warn("Found properties file on old location '{}'. For 3.2+ releases, the properties file is now moved to '{}'",
                        oldProperties, mainProperties);
                mainProperties = oldProperties;
                conf = oldConf;
            }
        }

        if (StringMethods.isEmpty(prefix))
        {
            this.properties.set(new DelegatingTOROProperties(
                    new DefaultTOROProperties(mainProperties, logger)));
        }
        else
        {
            // For example, prefix "dev" reads conf/properties/dev.package.properties as overrides
            // over conf/properties/package.properties.
            Path overrideProperties = conf.resolve(prefix + "." + filename);
            this.properties.set(new DelegatingTOROProperties(
                    new DefaultTOROProperties(mainProperties, overrideProperties, logger)));
        }
        previousPackagePropertiesPrefix = prefix;

        return this.properties.get();
    }

    /**
     * Saves the properties of the ESB Package into the storage.
     * 
     * @param inputProperties
     *            The properties to save.
     * @throws ToroException
     * @deprecated Use {@link #getProperties()}.
     */
    @Deprecated
    public void saveProperties(Properties inputProperties)
        throws ToroException
    {
        getProperties().update(inputProperties);
    }

    /**
     * Saves the properties of the ESB Package from the stream into the storage.
     * 
     * @param inputStream
     *            The input stream which has the properties to save.
     * @throws IOException
     */
    public void saveProperties(InputStream inputStream) throws IOException
    {
        getProperties().update(inputStream);
    }

    @Override
    public String toString()
    {
        return "ESBPackage [name=" + this.name + "]";
    }

    // Assumes a non-null name. The static isSystemPackage accepts null and returns false for it.
    public boolean isCorePackage()
    {
        return this.name.equals("core");
    }

    /**
     * Tests if the package has web file (such as HTML, JavaScript file) to be deployed.
     * @return True if the package has a web directory.
     */
    public boolean isWebApplication()
    {
        File webDirectory = new File(FilenameUtils.concat(this.getHome(), "web"));
        return (webDirectory.exists() && webDirectory.isDirectory());
    }

    /**
     * Tests if the package has index.jsp file to create the user interface for
     * the package.
     * 
     * @return True if the package has a web/index.jsp file.
     */
    public boolean hasWebIndex()
    {
        return new File(FilenameUtils.concat(this.getHome(), "web/index.jsp")).exists();
    }

    /**
     * Checks if this package has reached a state where it is ready to service
     * requests. State 1. package is in any other state but not 1. stopped 2.
     * pending start 2. package is not read-only 3. package is enabled.
     */
    public boolean isReadyForServiceInvokes()
    {
        // Read-only packages are never ready for invokes, whatever their status.
        return !isStopped() && !isPendingStart() && !isReadOnly() && isEnabled();
    }

   /**
    * Fetches the prefix, which is set with help of {@code package.prefix} system property
    * at every invocation of {@link #getProperties()}. You can change it by modifying <i>literally</i>
    * using {@link #setPackagePrefix(Supplier)} method.
    * @param packagePrefix The new package prefix supplier to use.
    */
    @VisibleForTesting
    void setPackagePrefix( Supplier<String> packagePrefix )
    {
    	this.packagePrefix = packagePrefix;
    }

    /**
     * Fetches the {@linkplain FileSystem} associated with this package.
     * @return Current file system of this package; should not be null.
     */
    @VisibleForTesting
    FileSystem getFileSystem()
    {
        return fileSystem != null ? fileSystem : FileSystems.getDefault();
    }

    
    //-------------------------------------------------------------------------
    // internals
    //-------------------------------------------------------------------------
    
    // Restores the transient file system and packages home after
    // deserialization.
    private Object readResolve()
    {
        this.fileSystem = FileSystems.getDefault();
        this.packagesHome = Paths.get(ESBUtils.getPackagesHome());
        return this;
    }

    // Read on every getProperties call, so a changed system property takes effect without
    // recreating the package. A missing property counts as no prefix.
    private transient Supplier<String> packagePrefix = 
        () -> Strings.nullToEmpty( PropertiesManager.getProperty( "package.prefix" ) );

    // Child Spring context for non-core packages. It loads the package's own XML files and
    // resolves their classes through the package class loader.
    private final class ESBPackageXmlApplicationContext extends
            AbstractXmlApplicationContext
    {
        private ESBLogger logger = new ESBLogger(this.getClass());

        private String[] beanDefinitionNames;

        private ESBPackageXmlApplicationContext(ApplicationContext parentContext)
        {
            super(parentContext);
            this.refresh();
        }

        /**
         * Entries containing a colon are used as given, for example "file:/x/beans.xml". Other
         * entries are read from the conf folder on the classpath, so "beans.xml" becomes
         * "classpath:/conf/beans.xml" where the separator is "/". The set drops duplicates and
         * does not keep order.
         */
        private String[] getConfigLocationsFromPackage(ESBPackage esbPackage)
        {
            Set<String> contextFileList = new HashSet<String>();
            for (String file : esbPackage.getSpringContextFiles())
            {
                if (file.indexOf(':') != -1)
                {
                    contextFileList.add(file);
                    continue;
                }

                contextFileList
                    .add("classpath:" + File.separator + ESBPackage.this.fileSystem.getPath( "conf", file ).toString());
            }

            return contextFileList.toArray(new String[] {});
        }

        @Override
        public String[] getBeanDefinitionNames()
        {
            return beanDefinitionNames;
        }

        @Override
        public void refresh() throws BeansException, IllegalStateException
        {
            // Loads the package's context files and records their bean names,
            // falling back to the default names if they cannot be parsed.
            String[] configLocations = getConfigLocationsFromPackage(ESBPackage.this);
            setConfigLocations(configLocations);
            super.refresh();

            try
            {
                // Records only the bean names defined in the package's own XML files. If parsing
                // fails, it falls back to the names the refreshed context reports.
                beanDefinitionNames =
                        BeanDefinitionRegistries.fromXML(configLocations, this,
                                this.getEnvironment())
                                .getBeanDefinitionNames();
            } catch (Exception e)
            {
                logger.warn("Warning. Unable to parse Integrate Package ["
                    + ESBPackage.this.getName()
                    + "] spring context. Using default Bean definitions names");
                beanDefinitionNames = super.getBeanDefinitionNames();
            }

        }

        @Override
        public ClassLoader getClassLoader()
        {
            // Bean classes are loaded through the package class loader.
            return ESBPackage.this.getPackageClassLoader();
        }
    }
}
