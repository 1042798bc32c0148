/*
 * Finds classes that this loader's own URLs cannot supply by searching the class loaders of each
 * enabled ESB package. Hits from ordinary loaders are cached in a map that all instances share. A
 * package manager, set once through initialised or looked up lazily, supplies the package list for
 * both the class search and the URL union that getURLs returns. Until initialised has run,
 * findClass gives up after its cache and own-URL lookups. Once subscribed, a package DISABLED
 * event drops that package's cached classes, so later lookups search the packages again.
 */
package io.toro.integrate.core.classloader;

import io.toro.integrate.core.esbpackage.event.PackageEventListener;
import io.toro.integrate.core.esbpackage.event.PackageEventPublisher;
import io.toro.integrate.core.esbpackage.manager.PackageManager;
import io.toro.integrate.core.esbpackage.model.ESBPackage;
import io.toro.integrate.core.event.IntegrateEventComponent;
import io.toro.integrate.core.exception.ToroException;
import io.toro.integrate.core.ipackage.Package;
import io.toro.integrate.core.util.ClassPathUtils;
import io.toro.integrate.core.util.ESBLogger;
import io.toro.integrate.core.util.ESBUtils;

import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

@IntegrateEventComponent(order = Integer.MIN_VALUE)
public class ESBClassLoader extends URLClassLoader implements PackageEventListener {

    static {
        // Registers the loader as parallel capable, so the JDK locks class loading per class name
        // instead of on the whole loader. This call only counts when made from the class's own
        // static initialiser.
        ClassLoader.registerAsParallelCapable();
    }

    private static PackageManager packageManager;
    /**
     * Set once by initialised. While it is false, findClass never consults any package.
     */
    private static boolean initialised = false;

    /**
     * Maps a class name to the class and the package it came from, shared by every instance.
     * findClass fills it only for classes found through non-package loaders, and postHandle clears
     * it per package.
     */
    private static Map<String, CacheEntry> loadedClasses = new ConcurrentHashMap<>();

    protected final ESBLogger logger = new ESBLogger(getClass());

    public ESBClassLoader(ClassLoader parent) {
        // Starts with an empty URL list, so package classes come from the package loaders that
        // findClass walks.
        super(new URL[0], parent);
    }

    @Deprecated
    public void initialised(PackageManager packageManager, PackageEventPublisher eventPublisher) {
        // Only the first call has effect, because both fields are static. Later calls, even on
        // another instance, keep the first manager and do not subscribe again.
        if(!initialised) {
            ESBClassLoader.initialised = true;
            ESBClassLoader.packageManager = packageManager;
            eventPublisher.subscribe(this);
        }
    }

    private PackageManager getPackageManager() throws ToroException {
        if(packageManager == null) {
            // Lazy lookup used when initialised never supplied a manager. Lookup errors reach the
            // caller.
            packageManager = (PackageManager) ESBUtils.getESBObject("packageManager");
        }
        return packageManager;
    }

    @Override
    @Deprecated
    public URL[] getURLs() {
        // Uses a set so a URL reachable through several packages appears once. The order of the
        // returned array is not defined.
        Set<URL> urls = new HashSet<>(Arrays.asList(super.getURLs()));
        try {
            Collection<ESBPackage> esbPackages = getPackageManager().getPackages();
            for(ESBPackage esbPackage : esbPackages) {
                if(!esbPackage.isEnabled()) {
                    continue;
                }
                ClassLoader cl = esbPackage.getPackageClassLoader();
                // Walks the whole parent chain and collects URLs from every URLClassLoader. An
                // ESBClassLoader is passed over, but its parents are still visited. Without that
                // skip, this method would call getURLs on an ESBClassLoader again.
                while(cl != null) {
                    if (cl instanceof ESBClassLoader) { //Skip this one
                    } else if (cl instanceof URLClassLoader) {
                        urls.addAll(Arrays.asList(((URLClassLoader)cl).getURLs()));
                    }
                    cl = cl.getParent();
                }
            }
        } catch (ToroException e) {
            // On failure, the URLs gathered so far are still returned, including this loader's
            // own.
            logger.error("Unable to get classloader url. Runtime compilation may fail to find the proper classes", e);
        }
        return urls.toArray(new URL[] {});
    }

    @Override
    @Deprecated
    public void postHandle(ESBPackage esbPackage, Package.Event packageEvent) throws ToroException {
        // Only DISABLED clears entries. Every other event is ignored.
        if(packageEvent == Package.Event.DISABLED) {
            logger.debugIfEnabled("About to delete cache entries for package : " + esbPackage.getName()+ " ("+loadedClasses.size()+")");
            // Removing through the key-set iterator is allowed on a ConcurrentHashMap and deletes
            // the map entry. Entries match by package name.
            Iterator<String> iterator = loadedClasses.keySet().iterator();
            while(iterator.hasNext()) {
                String key = iterator.next();
                CacheEntry ce = loadedClasses.get(key);
                if(ce.getEsbPackage().getName().equals(esbPackage.getName())) {
                    logger.debugIfEnabled("Removing cache entry: " + key);
                    iterator.remove();
                }
            }
            logger.debugIfEnabled("Delete cache entries for package : " + esbPackage.getName()+ " ("+loadedClasses.size()+") done");
        }
    }

    @Override
    @Deprecated
    public Class<?> findClass(String name) throws ClassNotFoundException {
        // A cache hit returns without asking any loader.
        CacheEntry cacheEntry = loadedClasses.get(name);
        if(cacheEntry != null) {
            return cacheEntry.getClazz();
        } else {
            try {
                return super.findClass(name);
            } catch (ClassNotFoundException ex) {
                if(!initialised) {
                    //We can't load esb packages yet
                    throw ex;
                }
                // Kept so that, when no package has the class, callers get the first lookup
                // failure rather than a later one.
                ClassNotFoundException classNotFoundException = ex;
                Collection<ESBPackage> packages;
                try {
                    packages = getPackageManager().getPackages();
                } catch (Exception ex1) {
                    // The manager's own error is not attached. The cause is the first lookup
                    // failure.
                    throw new ClassNotFoundException("Couldn't get packageManager instance or packages", classNotFoundException);
                }
                // A null package list ends with the original exception, the same as an empty one.
                if (packages != null) {
                    // Packages are tried in the order the manager returns them, and the first
                    // loader that finds the class wins.
                    for (ESBPackage esbPackage : packages) {
                        if(!esbPackage.isEnabled()) {
                            continue;
                        }
                        ClassLoader cl = esbPackage.getClassLoader();
                        while(cl != null) {
                            try {
                                if (cl instanceof ESBPackageClassLoader) {
                                    // A package loader was built with no super-parent. Asking it
                                    // without delegation therefore checks the bootstrap loader and
                                    // its own URLs, but not its stored parent. The result is not
                                    // cached.
                                    return ((ESBPackageClassLoader) cl).loadClassWithoutDelegation(name);
                                } else {
                                    // A hit from any other loader is cached against this package,
                                    // so postHandle can drop it when the package is disabled.
                                    Class c = ClassPathUtils.findClass(name, cl);
                                    loadedClasses.put(name, new CacheEntry(c, esbPackage));
                                    return c;
                                }
                            } catch (ClassNotFoundException ex1) {
                                // On a miss, the walk moves up a level: a package loader moves to
                                // the parent it was built with, and any other loader moves to
                                // getParent.
                                if(cl instanceof ESBPackageClassLoader) {
                                    cl = ((ESBPackageClassLoader)cl).getParentClassLoader();
                                } else {
                                    cl = cl.getParent();
                                }
                                // An ESBClassLoader in the chain is stepped over to its parent, so
                                // the search does not come back into this class.
                                if(cl instanceof ESBClassLoader) {
                                    cl = cl.getParent(); //Skip the ESB class loader itself
                                }
                            }
                        }
                    }
                }
                throw classNotFoundException;
            }
        }
    }

    @Deprecated
    class CacheEntry {
        Class clazz;
        ESBPackage esbPackage;

        CacheEntry(Class clazz, ESBPackage esbPackage) {
            this.clazz = clazz;
            this.esbPackage = esbPackage;
        }

        public Class getClazz() {
            return clazz;
        }

        public void setClazz(Class clazz) {
            this.clazz = clazz;
        }

        public ESBPackage getEsbPackage() {
            return esbPackage;
        }

        public void setEsbPackage(ESBPackage esbPackage) {
            this.esbPackage = esbPackage;
        }
    }
}
