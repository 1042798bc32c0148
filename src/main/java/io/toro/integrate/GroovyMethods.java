/*
 * Exposes static helpers that Groovy scripts call to bind a package to the current thread and to
 * read, write and remove that package's properties and comments, plus a proxy that forwards
 * unknown methods to a shared list of adaptees. A static initializer swaps the registry's meta
 * class for this class with a DelegatingMetaClass that searches the adaptees whenever its own
 * method lookup returns null, and invokeMethod repeats that search at call time on
 * MissingMethodException. The four-argument constructor fills the static collaborators (package
 * manager, endpoint provider, package conversion function, adaptee list), so it must run before
 * setPackage(String), either withPackage or withPackageEndpoints. The bound package lives in a
 * ThreadLocal: setPackage stores it, the property helpers read it through getPackage and throw
 * ToroException when nothing is bound, and removePackage clears it.
 */
package io.toro.integrate;

import groovy.lang.Closure;
import groovy.lang.DelegatingMetaClass;
import groovy.lang.GroovyObject;
import groovy.lang.GroovySystem;
import groovy.lang.MetaClass;
import groovy.lang.MetaMethod;
import groovy.lang.MissingMethodException;
import groovy.util.Proxy;

import io.toro.gloop.annotation.GloopComment;
import io.toro.gloop.annotation.GloopHide;
import io.toro.gloop.annotation.GloopParameter;
import io.toro.integrate.core.esbpackage.manager.PackageManager;
import io.toro.integrate.core.esbpackage.model.ESBPackage;
import io.toro.integrate.core.exception.ToroException;
import io.toro.integrate.core.exception.ToroRuntimeException;
import io.toro.integrate.core.exception.esbpackage.PackageNotFoundException;
import io.toro.integrate.core.util.ESBLogger;
import io.toro.integrate.core.util.PropertiesManager;
import io.toro.integrate.core.util.SpringMessage;
import io.toro.integrate.endpoint.EndpointService;
import io.toro.integrate.endpoint.EndpointServiceProvider;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.Function;

import javax.xml.bind.annotation.XmlTransient;

import org.apache.commons.collections.CollectionUtils;
import org.codehaus.groovy.runtime.InvokerHelper;

/*
 * Groovy proxy whose meta class falls back to the wrapped adaptees when a method
 * is not found on this class itself.
 * */
@SuppressWarnings({"rawtypes", "WeakerAccess", "RedundantSuppression"})
public final class GroovyMethods extends Proxy {

    private static final ESBLogger logger = new ESBLogger(GroovyMethods.class);

    // Per-thread current package; a value set on one thread is invisible to others and stays bound
    // on that thread until removePackage or another setPackage runs there.
    private static final ThreadLocal<ESBPackage> context = new ThreadLocal<>();
    // Static and null until the four-argument constructor runs; setPackage(String) and
    // withPackage(String, Closure) dereference it, so calling them earlier ends in
    // NullPointerException.
    private static PackageManager packageManager = null;
    // Assigned by the four-argument constructor and read by withPackageEndpoints to obtain the
    // endpoint service of the thread's bound package.
    private static EndpointServiceProvider endpointServiceProvider;
    // Turns the thread's ESBPackage into the Package object handed to the closure in
    // withPackage(GroovyObject, Closure); assigned by the four-argument constructor.
    private static Function<ESBPackage, io.toro.integrate.core.ipackage.Package> packageFunction;

    static {
        // Runs once during class initialization, replacing the registry entry for this class
        // before any constructor body executes.
        setMetaClass();
    }

    // Static, so every instance shares it: wrap appends, the four-argument constructor and
    // setAdaptee with a List replace it, and both lookups and invokeMethod search it in list order
    // with the first match winning. The meta class reads this field at each lookup rather than
    // capturing it, so a replaced list is seen by later lookups.
    @XmlTransient
    private static List<Object> adaptees = new ArrayList<>();

    // Wraps whatever meta class the registry holds for GroovyMethods and registers the wrapper in
    // its place, so lookups go to the normal meta class first and reach the adaptees only when
    // that returns null.
    private static void setMetaClass() {
        MetaClass newMetaClass = new DelegatingMetaClass(GroovySystem.getMetaClassRegistry().
                getMetaClass(GroovyMethods.class)) {

            // When the normal lookup has no static method for this name and arguments, asks each
            // adaptee's meta class in order and returns the first non-null result; with no
            // adaptees, or none matching, the null is returned.
            public MetaMethod getStaticMetaMethod(String name, Object[] args) {
                MetaMethod mm = super.getStaticMetaMethod(name, args);
                if (mm == null) {
                    for (Object adaptee : adaptees) {
                        MetaClass mc = InvokerHelper.getMetaClass(adaptee);
                        mm = mc.getStaticMetaMethod(name, args);
                        if (mm != null) {
                            return mm;
                        }
                    }
                }
                return mm;
            }

            // Same fallback for instance methods; for example, with adaptees [a, b] where only b
            // defines foo, a's meta class returns null and b's MetaMethod is returned.
            public MetaMethod getMetaMethod(String name, Object[] args) {
                MetaMethod mm = super.getMetaMethod(name, args);
                if (mm == null) {
                    for (Object adaptee : adaptees) {
                        MetaClass mc = InvokerHelper.getMetaClass(adaptee);
                        mm = mc.getMetaMethod(name, args);
                        if (mm != null) {
                            return mm;
                        }
                    }
                }
                return mm;
            }
        };

        // Registering under GroovyMethods.class makes the wrapper the meta class the global
        // registry hands out for this class.
        GroovySystem.getMetaClassRegistry().setMetaClass(GroovyMethods.class, newMetaClass);
    }

    // Leaves the static collaborators untouched and only warns when the adaptee list is null or
    // empty, since fallback lookups would then find nothing.
    GroovyMethods() {
        if (CollectionUtils.isEmpty(adaptees)) {
            logger.warn("ESBGroovyMethods is not properly initialized. Some methods will not work");
        }
    }

    // Writes every argument into a static field, so the most recently constructed instance decides
    // the collaborators used by all static helpers and all instances. The list reference is stored
    // as passed, so later wrap calls append to the caller's list.
    @SuppressWarnings("unchecked")
    GroovyMethods(PackageManager packageManagerArg,
                  EndpointServiceProvider endpointServiceProviderArg,
                  Function<ESBPackage, io.toro.integrate.core.ipackage.Package> packageFunctionArg,
                  List<Object> groovyMethodsClassInstance) {

        packageManager = packageManagerArg;
        endpointServiceProvider = endpointServiceProviderArg;
        packageFunction = packageFunctionArg;
        adaptees = groovyMethodsClassInstance;
    }

    // Recreates the list if an earlier assignment left it null, appends the adaptee after any
    // existing ones (so earlier entries win lookups), and returns this proxy for chaining.
    public Proxy wrap(Object adaptee) {
        if (adaptees == null) {
            adaptees = new ArrayList<>();
        }

        adaptees.add(adaptee);
        return this;
    }

    // Returns the whole shared list rather than one adaptee; handing that List back to setAdaptee
    // replaces the list with itself.
    @XmlTransient
    public Object getAdaptee() {
        return adaptees;
    }

    // A List replaces the shared adaptee list wholesale; any other value, null included, is
    // appended through wrap.
    public void setAdaptee(Object adaptee) {
        if (!(adaptee instanceof List)) {
            wrap(adaptee);
        } else {
            adaptees = (List) adaptee;
        }
    }

    // Tries the registered meta class first, which may already resolve through the adaptees; on
    // MissingMethodException invokes the name on each adaptee in order and returns the first call
    // that does not throw MissingMethodException, else rethrows the original exception. A
    // MissingMethodException raised inside an adaptee's method is treated as a miss too, while any
    // other exception propagates.
    public Object invokeMethod(String name, Object args) {
        try {
            return getMetaClass().invokeMethod(this, name, args);
        } catch (MissingMethodException e) {
            for (Object adaptee : adaptees) {
                try {
                    return InvokerHelper.invokeMethod(adaptee, name, args);
                } catch (MissingMethodException ignored) {
                }
            }

            throw e;
        }
    }

    // Iterates over the adaptee list through Groovy's asIterator, not over this proxy's own
    // members.
    public Iterator iterator() {
        return InvokerHelper.asIterator(adaptees);
    }

    // Returns the package bound to the calling thread, or null when nothing was set there or
    // removePackage has cleared it.
    @GloopParameter("The ESBPackage set on the context")
    @GloopComment("Gets a ESBPackage from the context")
    @Deprecated
    public static ESBPackage getPackage() {
        return context.get();
    }

    // Binds the given package without any lookup; a null argument leaves the thread unbound as far
    // as getPackage and the property helpers are concerned.
    @GloopComment("Sets a ESBPackage to the context")
    @Deprecated
    @GloopHide
    public static void setPackage(
            @GloopParameter("Package to be set")
                    ESBPackage esbPackage) {
        context.set(esbPackage);
    }

    // Resolves the name through packageManager before touching the thread-local, so an unknown
    // name throws PackageNotFoundException and leaves any previously bound package in place.
    @GloopComment("Sets the integrate package to the thread local context. Integrate will then use the package " +
            "for getting package properties")
    public static void setPackage(
            @GloopParameter("Package to be set")
                    String integratePackageName) throws PackageNotFoundException {

        ESBPackage esbPackage = packageManager.getPackage(integratePackageName);

        if (esbPackage == null) {
            throw new PackageNotFoundException(SpringMessage.of(
                    "package.exception.package.not.found.message", integratePackageName));
        }

        context.set(esbPackage);
    }

    // Clears only the calling thread's binding; on reused threads a binding left in place would be
    // visible to whatever runs there next.
    @GloopComment("Removes the integrate package from the thread local context.")
    public static void removePackage() {
        context.remove();
    }

    // Looks the package up on the caller's thread, so an unknown name fails there before any
    // thread is created. The new thread binds the package, runs the closure and clears the binding
    // in finally even when the closure throws; the closure's return value is discarded and the
    // thread is returned already started, so callers join it to wait.
    @GloopComment("Sets the given package as the thread local package to a new thread, " +
            "and runs the closure in it")
    public static Thread withPackage(String packageName, Closure closure) throws PackageNotFoundException {
        ESBPackage esbPackage = packageManager.getPackage(packageName);

        if (esbPackage == null) {
            throw new PackageNotFoundException(SpringMessage.of(
                    "package.exception.package.not.found.message", packageName));
        }

        // The thread name joins the package name with the closure's toString, making the thread
        // identifiable in thread dumps.
        Thread t = new Thread(() -> {
                    try {
                        // execute closure
                        setPackage(esbPackage);
                        closure.call();
                    } finally {
                        removePackage();
                    }
                },
                "withPackage-" + packageName + "-" + closure);

        t.start();
        return t;
    }

    // Needs a package already bound on the calling thread; obj is used only in the error message.
    // The bound ESBPackage is converted by packageFunction and passed as the closure's single
    // argument, and the closure's result is returned as is.
    @GloopParameter("the actual result after invoking the closure against the package")
    @GloopComment("Allows a {@link GroovyObject} to execute a closure against the {@link io.toro.integrate.core.ipackage.Package}\n" +
            "associated in the current thread.")
    @GloopHide
    public static <V> V withPackage(
            @GloopParameter("the object that requires the package") GroovyObject obj,
            @GloopParameter("the closure to invoke") Closure<V> closure) {

        ESBPackage thePackage = getPackage();
        if (thePackage == null) {
            throw new ToroRuntimeException("No package is associated on the current thread for: " + obj);
        }
        return closure.call(packageFunction.apply(thePackage));
    }

    // Same precondition as withPackage(GroovyObject, Closure); asks endpointServiceProvider for
    // the bound package's service and passes its getEndpoints() result to the closure, returning
    // what the closure returns.
    @GloopParameter("the actual result after invoking the closure against the {@code Collection<Endpoint>}")
    @GloopComment("Allows a {@link GroovyObject} to execute a closure against the available\n" +
            "{@link io.toro.integrate.core.endpoint.Endpoint}s installed on the package associated to the\n" +
            "current thread.")
    @GloopHide
    public static <V> V withPackageEndpoints(
            @GloopParameter("the object that requires the endpoints") GroovyObject obj,
            @GloopParameter("the closure to invoke") Closure<V> closure) {

        ESBPackage thePackage = getPackage();
        if (thePackage == null) {
            throw new ToroRuntimeException("No package is associated on the current thread for: " + obj);
        }

        EndpointService service = endpointServiceProvider.getEndpointService(thePackage);
        return closure.call(service.getEndpoints());
    }

    // Deprecated alias that forwards to savePackageProperty, so it shares that method's
    // ToroException when no package is bound.
    @GloopParameter("the value passed in")
    @GloopComment("<p>Used to save a property. Useful for saving and loading configuration data. The config data is stored in a\n" +
            "standard Java Properties file at</p>\n" +
            "<pre>\n" +
            "&lt;esb-home&gt;/packages/&lt;package-name&gt;/conf/package.properties\n" +
            "</pre>\n" +
            "<p><b>Example usage:</b></p>\n" +
            "<pre>\n" +
            "     'alias'.saveTOROProperty('sampleAlias')\n" +
            "</pre>")
    @Deprecated
    @GloopHide
    public static String saveTOROProperty(
            @GloopParameter("The property key/name")
                    String key,
            @GloopParameter("The property value")
                    String value) throws Exception {

        return savePackageProperty(key, value);
    }

    // Deprecated alias forwarding to savePackagePropertyComment.
    @GloopComment("<p>Used to save a comment to an existing property. Useful to add description on the property</p>\n" +
            "<pre>\n" +
            "&lt;esb-home&gt;/packages/&lt;package-name&gt;/conf/package.properties\n" +
            "</pre>\n" +
            "<p><b>Example usage:</b></p>\n" +
            "<pre>\n" +
            "     'alias'.saveTOROPropertyComment('This is a comment')\n" +
            "</pre>")
    @Deprecated
    @GloopHide
    public static void saveTOROPropertyComment(
            @GloopParameter("The property key/name")
                    String key,
            @GloopParameter("the comment to the key")
                    String comment) throws Exception {

        savePackagePropertyComment(key, comment);
    }

    // Deprecated alias forwarding to getPackagePropertyComment.
    @GloopComment("<p>\n" +
            "Used to get comment from an existing property. Useful to read description on the property\n" +
            "</p>\n" +
            "\n" +
            "<pre>\n" +
            "&lt;esb-home&gt;/packages/&lt;package-name&gt;/conf/package.properties\n" +
            "</pre>\n" +
            "<p>\n" +
            "<b>Example usage:</b>\n" +
            "</p>\n" +
            "\n" +
            "<pre>\n" +
            "     'alias'.getTOROPropertyComment()\n" +
            "</pre>")
    @Deprecated
    @GloopHide
    public static String getTOROPropertyComment(
            @GloopParameter("The property key/name")
                    String key) throws Exception {

        return getPackagePropertyComment(key);
    }

    // Deprecated alias for getPackagePropertyArray(key, defaultValue), including its fallback to
    // server-wide properties.
    @GloopParameter("The property value, or null if the property wasn't found")
    @GloopComment("<p>Get a TORO Integrate property as Array. This will automatically create an array on comma separated value</p>\n" +
            "<p><b>Example usage:</b><p/>\n" +
            "<pre>\n" +
            "     'alias'.getTOROPropertyArray()\n" +
            "</pre>")
    @Deprecated
    @GloopHide
    public static String[] getTOROPropertyArray(
            @GloopParameter("The property name/key") String key,
            @GloopParameter("The value to return if the property doesn't exist") String[] defaultValue) throws ToroException {

        return getPackagePropertyArray(key, defaultValue);
    }

    // Deprecated alias for the one-argument getPackagePropertyArray, which uses a null default.
    @GloopParameter("The property value, or null if the property wasn't found")
    @GloopComment("<p>Get a TORO Integrate property as Array. This will automatically create an array on comma separated value</p>\n" +
            "<p><b>Example usage:</b><p/>\n" +
            "<pre>\n" +
            "     'alias'.getTOROPropertyArray()\n" +
            "</pre>")
    @Deprecated
    @GloopHide
    public static String[] getTOROPropertyArray(
            @GloopParameter("The property name/key")
                    String key) throws ToroException {

        return getPackagePropertyArray(key);
    }

    // Deprecated alias for the one-argument getPackageProperty, which uses a null default.
    @GloopParameter("The property value, or null if the property wasn't found")
    @GloopComment("<p>Get a TORO Integrate property</p>\n" +
            "<p><b>Example usage:</b><p/>\n" +
            "<pre>\n" +
            "     'alias'.getTOROProperty()\n" +
            "</pre>")
    @Deprecated
    @GloopHide
    public static String getTOROProperty(
            @GloopParameter("The property name/key")
                    String key) throws ToroException {

        return getPackageProperty(key);
    }

    // Deprecated alias forwarding to getPackageProperty(key, defaultValue).
    @GloopParameter("The property value")
    @GloopComment("<p>Get a TORO Integrate property</p>\n" +
            "<p><b>Example usage:</b></p>\n" +
            "<pre>\n" +
            "     'alias'.getTOROProperty('sampleAlias')\n" +
            "</pre>")
    @Deprecated
    @GloopHide
    public static String getTOROProperty(
            @GloopParameter("The property name/key")
                    String key,
            @GloopParameter("The value to return if the property doesn't exist")
                    String defaultValue) throws ToroException {

        return getPackageProperty(key, defaultValue);
    }

    // Deprecated alias forwarding to removePackageProperty.
    @GloopParameter("The old property value")
    @GloopComment("<p>Delete a TORO Integrate property<p/>\n" +
            "<p><b>Example usage:</b><p/>\n" +
            "<pre>\n" +
            "     'alias'.removeTOROProperty('sampleAlias')\n" +
            "</pre>")
    @Deprecated
    @GloopHide
    public static String removeTOROProperty(
            @GloopParameter("The name of the property")
                    String key) throws ToroException {

        return removePackageProperty(key);
    }

    // Writes through the ESBPackage bound to the calling thread and returns whatever its
    // setProperty returns; with no package bound it throws ToroException and writes nothing.
    @GloopParameter("the value passed in")
    @GloopComment("<p>Used to save a property. Useful for saving and loading configuration data. The config data is stored in a\n" +
            "standard Java Properties file at</p>\n" +
            "<pre>\n" +
            "&lt;esb-home&gt;/packages/&lt;package-name&gt;/conf/package.properties\n" +
            "</pre>\n" +
            "<p><b>Example usage:</b></p>\n" +
            "<pre>\n" +
            "     'alias'.savePackageProperty('sampleAlias')\n" +
            "</pre>")
    public static String savePackageProperty(
            @GloopParameter("The property key/name")
                    String key,
            @GloopParameter("The property value")
                    String value) throws Exception {

        ESBPackage esbPackage = getPackage();

        if (esbPackage != null) {
            return esbPackage.setProperty(key, value);
        }

        throw new ToroException("No package has been set, cannot save properties");
    }

    // Fails with ToroException before touching any properties when no package is bound; otherwise
    // sets the comment on the bound package's properties object.
    @GloopComment("<p>Used to save a comment to an existing property. Useful to add description on the property</p>\n" +
            "<pre>\n" +
            "&lt;esb-home&gt;/packages/&lt;package-name&gt;/conf/package.properties\n" +
            "</pre>\n" +
            "<p><b>Example usage:</b></p>\n" +
            "<pre>\n" +
            "     'alias'.savePackagePropertyComment('This is a comment')\n" +
            "</pre>")
    public static void savePackagePropertyComment(
            @GloopParameter("The property key/name")
                    String key,
            @GloopParameter("the comment to the key")
                    String comment) throws Exception {

        ESBPackage esbPackage = getPackage();

        if (esbPackage == null) {
            throw new ToroException("No package has been set, cannot save properties");
        }

        esbPackage.getProperties().setComment(key, comment);
    }

    // Reads the comment from the bound package's properties object; with no package bound it
    // throws ToroException instead of returning null.
    @GloopComment("<p>\n" +
            "Used to get comment from an existing property. Useful to read description on the property\n" +
            "</p>\n" +
            "\n" +
            "<pre>\n" +
            "&lt;esb-home&gt;/packages/&lt;package-name&gt;/conf/package.properties\n" +
            "</pre>\n" +
            "<p>\n" +
            "<b>Example usage:</b>\n" +
            "</p>\n" +
            "\n" +
            "<pre>\n" +
            "     'alias'.getPackagePropertyComment()\n" +
            "</pre>")
    public static String getPackagePropertyComment(
            @GloopParameter("The property key/name")
                    String key) throws Exception {

        ESBPackage esbPackage = getPackage();

        if (esbPackage != null) {
            return esbPackage.getProperties().getComment(key);
        }

        throw new ToroException("No package has been set, cannot save properties");
    }

    // Looks in the bound package first and in server-wide properties second; throws ToroException
    // when no package is bound, even if the key exists server-wide.
    @GloopParameter("The property value, or null if the property wasn't found")
    @GloopComment("<p>Get an Integrate package property as Array. Automatically creates an array on comma separated value</p>\n" +
            "<p><b>Example usage:</b><p/>\n" +
            "<pre>\n" +
            "     'alias'.getPackagePropertyArray()\n" +
            "</pre>")
    public static String[] getPackagePropertyArray(
            @GloopParameter("The property name/key") String key,
            @GloopParameter("The value to return if the property doesn't exist") String[] defaultValue) throws ToroException {

        ESBPackage esbPackage = getPackage();

        if (esbPackage == null) {
            throw new ToroException("No package has been set, cannot get properties");
        }

        // The default is left to the fallback, so server-wide properties are read first.
        String[] property = esbPackage.getProperties().getStringArray(key, null);

        // The caller's default reaches only this second lookup, so a non-null package value wins
        // over both the server-wide value and the default.
        if (property == null) {
            property = PropertiesManager.getStringArray(key, defaultValue);
        }

        return property;
    }

    // Delegates with a null default, so PropertiesManager receives null as the default when the
    // package has no value.
    @GloopParameter("The property value, or null if the property wasn't found")
    @GloopComment("<p>Get an Integrate package property as Array. Automatically creates an array on comma separated value</p>\n" +
            "<p><b>Example usage:</b><p/>\n" +
            "<pre>\n" +
            "     'alias'.getPackagePropertyArray()\n" +
            "</pre>")
    public static String[] getPackagePropertyArray(
            @GloopParameter("The property name/key")
                    String key) throws ToroException {
        return getPackagePropertyArray(key, null);
    }

    // Delegates to the two-argument form with a null default.
    @GloopParameter("The property value, or null if the property wasn't found")
    @GloopComment("<p>Get an Integrate package property</p>\n" +
            "<p><b>Example usage:</b><p/>\n" +
            "<pre>\n" +
            "     'alias'.getPackageProperty()\n" +
            "</pre>")
    public static String getPackageProperty(
            @GloopParameter("The property name/key")
                    String key) throws ToroException {

        return getPackageProperty(key, null);
    }

    // Unlike the array form, no PropertiesManager fallback happens here; lookup and default
    // handling are left entirely to the bound ESBPackage's getProperty.
    @GloopParameter("The property value")
    @GloopComment("<p>Get an Integrate package property</p>\n" +
            "<p><b>Example usage:</b></p>\n" +
            "<pre>\n" +
            "     'alias'.getPackageProperty('sampleAlias')\n" +
            "</pre>")
    public static String getPackageProperty(
            @GloopParameter("The property name/key")
                    String key,
            @GloopParameter("The value to return if the property doesn't exist")
                    String defaultValue) throws ToroException {

        ESBPackage esbPackage = getPackage();

        if (esbPackage == null) {
            throw new ToroException("No package has been set, cannot get properties");
        }

        return esbPackage.getProperty(key, defaultValue);
    }

    // Reads server-wide properties through PropertiesManager and needs no package on the thread,
    // so it works where the package helpers would throw.
    @GloopParameter("The property value")
    @GloopComment("<p>Get a TORO Integrate property</p>\n" +
            "<p><b>Example usage:</b></p>\n" +
            "<pre>\n" +
            "     'alias'.getIntegrateProperty('sampleAlias')\n" +
            "</pre>")
    public static String getIntegrateProperty(
            @GloopParameter("The property name/key")
                    String key) {

        return PropertiesManager.getProperty(key);
    }

    // Same as the one-argument form, with the default handed to PropertiesManager.
    @GloopParameter("The property value")
    @GloopComment("<p>Get a TORO Integrate property</p>\n" +
            "<p><b>Example usage:</b></p>\n" +
            "<pre>\n" +
            "     'alias'.getIntegrateProperty('sampleAlias')\n" +
            "</pre>")
    public static String getIntegrateProperty(
            @GloopParameter("The property name/key")
                    String key,
            @GloopParameter("The value to return if the property doesn't exist")
                    String defaultValue) {

        return PropertiesManager.getProperty(key, defaultValue);
    }

    // Removes the key from the bound package and returns what its removeProperty returns; throws
    // ToroException when no package is bound.
    @GloopParameter("The old property value")
    @GloopComment("<p>Delete an Integrate package property<p/>\n" +
            "<p><b>Example usage:</b><p/>\n" +
            "<pre>\n" +
            "     'alias'.removeTOROProperty('sampleAlias')\n" +
            "</pre>")
    public static String removePackageProperty(
            @GloopParameter("The name of the property")
                    String key) throws ToroException {

        ESBPackage esbPackage = getPackage();

        if (esbPackage != null) {
            return esbPackage.removeProperty(key);
        }

        throw new ToroException("No package has been set, cannot get properties");
    }

}
