package io.toro.integrate.core.classloader;

import io.toro.integrate.core.exception.ToroException;
import io.toro.integrate.core.util.ClassPathUtils;

import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Enumeration;

import org.springframework.beans.CachedIntrospectionResults;
import org.springframework.core.SmartClassLoader;

import com.google.common.collect.Iterators;

/**
 * Class loader for ESB packages, see {@link io.toro.integrate.core.esbpackage.model.ESBPackage}
 */
public class ESBPackageClassLoader extends URLClassLoader implements SmartClassLoader {

    static {
        ClassLoader.registerAsParallelCapable();
    }

    private ClassLoader parent;
    private final String esbPackageName;

    public ESBPackageClassLoader(String esbPackageName, URL[] urls, ClassLoader parent) {
        // A null parent makes URLClassLoader ask only the bootstrap loader before its own URLs.
        // The real parent is kept apart and consulted afterwards, so package classes take
        // priority.
        super(urls, null);
        this.parent = parent;
        this.esbPackageName = esbPackageName;
    }

    public ClassLoader getParentClassLoader() {
        return parent;
    }

    public final String getEsbPackageName() {
        return esbPackageName;
    }

    @Override
    public boolean isClassReloadable(Class<?> clazz) {
        // Every class is reported reloadable so Spring does not hold their metadata in long-lived
        // caches.
        return true;
    }

    @Override
    public void close() throws IOException {
        super.close();
        // Spring's introspection cache is cleared so it does not keep this loader's classes
        // reachable after close.
        CachedIntrospectionResults.clearClassLoader(this);
    }

    @Override
    public Enumeration<URL> getResources(String name) throws IOException {
        Enumeration<URL>[] tmp = (Enumeration<URL>[]) new Enumeration<?>[2];
        if (parent != null) {
            try {
                tmp[0] = parent.getResources(name);
            } catch (IllegalStateException e) { //Don't know why this throws this exception.
            }
        }
        // With no parent, or a parent that threw, super.getResources is used instead; it already
        // holds this loader's own resources.
        if(tmp[0] == null) {
            return super.getResources(name);
        }
        tmp[1] = findResources(name);
        return Iterators.asEnumeration(Iterators.concat(Iterators.forEnumeration(tmp[0]), Iterators.forEnumeration(tmp[1])));
    }

    /** Finds the resource in this package first, then in the parent. */
    @Override
    public URL getResource(String name) {
        URL url = super.getResource(name);
        return url != null || parent == null ? url : parent.getResource(name);
    }

    @Override
    public Class<?> loadClass(String name) throws ClassNotFoundException {
        try {
            //First, we give priority to the package
            return super.loadClass(name);
        } catch (ClassNotFoundException ex) {
            //If the package doesn't have it, try the parent
            if (parent == null) {
                throw ex;
            }
            return parent.loadClass(name);
        }
    }

    /**
     * Overriding this method, so we don't give priority to our classloader every time
     */
    @Override
    protected Class<?> loadClass(String name, boolean resolve)
            throws ClassNotFoundException {

        try {
            return super.loadClass(name, resolve);
        } catch (ClassNotFoundException ex) {
            try {
                return ClassPathUtils.loadClass(name, resolve, parent);
            } catch (ToroException exx) {
                throw new ClassNotFoundException("Couldn't load class "+name, exx);
            }
        }
    }

    /**
     * Searches only the bootstrap loader and this package's URLs, never the kept parent.
     */
    public Class<?> loadClassWithoutDelegation(String name) throws  ClassNotFoundException {
        return super.loadClass(name, false);
    }
}
