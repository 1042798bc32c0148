package io.toro.integrate;

import io.toro.gloop.annotation.GloopComment;
import io.toro.gloop.annotation.GloopHide;
import io.toro.gloop.annotation.GloopParameter;
import io.toro.integrate.core.esbpackage.manager.PackageManager;
import io.toro.integrate.core.esbpackage.model.ESBPackage;
import io.toro.integrate.core.exception.ToroException;
import io.toro.integrate.core.invoker.ServiceInvoker;
import io.toro.integrate.core.permissions.model.User;
import io.toro.integrate.core.util.BeanUtils;
import io.toro.integrate.core.util.ESBUtils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.MessageSource;
import org.springframework.context.MessageSourceResolvable;
import org.springframework.context.NoSuchMessageException;
import org.springframework.util.StringUtils;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * <p>
 * Provides the core integrate methods available to groovy and spring scripts. Exposes the following methods
 * implicitly to groovy and spring script environments:
 * <ul>
 * <li>bean(String) - Retrieves the Spring bean with the given name. The bean is taken from the spring context of the
 * current package that is running, or from the integrate-wide context if the current package has no spring
 * context.</li>
 * <li> jndi(String) - Retrieves the object with the given name from the JNDI context</li>
 * <li>invoke(String) - Invokes a service in the current package</li>
 * <li>invoke(String, Map&lt;String, Object&gt;) - Invokes a service in the current package</li>
 * <li>invoke(String, String) - Invokes a service in the specified package</li>
 * <li>invoke(String, String, Map&lt;String, Object&gt;) - Invokes a service in the specified package</li>
 * <li>resolveCode(String, MessageSourceResolvable) - Try to resolve the message using all the
 * attributes contained within {@code MessageSourceResolvable} argument that was passed in. Treat as an error if the
 * message can't be found. Resolving message will use MessageSource bean declared on your webapp. If MessageSource or
 * message is not found on your webapp. Integrate will use its core MessageSource to resolve the message. Treat as an
 * error if the message can't be found.</li>
 * <li>resolveCode(String,String) - Try to resolve the message. Treat as an error if the message can't be found.
 * Resolving message will use MessageSource bean declared on your webapp. If MessageSource or message is not found on
 * your webapp. Integrate will use its core MessageSource to resolve the message. Treat as an error if the message
 * can't be found.</li>
 * <li>resolveCode(String,String, Object... arguments) - Try to resolve the message. Treat as an error if the message
 * can't be found. Resolving message will use MessageSource bean declared on your webapp. If MessageSource or message is
 * not found on your webapp. Integrate will use its core MessageSource to resolve the message. Treat as an error if the
 * message can't be found.</li>
 * <li>resolveCode(String, String, String, Object...) - Try to resolve the message. Return default message if no
 * message was found. Resolving message will use MessageSource bean declared on your webapp. If MessageSource or
 * message is not found on your webapp. Integrate will use its core MessageSource to resolve the message. Treat as an
 * error if the message can't be found.</li>
 * </ul>
 * </p>
 */
public final class CoreMethods {

    /**
     * These three fields are static, but only the Spring-built constructor sets the first two.
     * Every static method below relies on that construction having happened before any script
     * calls it.
     */
    private static ServiceInvoker serviceInvoker;
    private static PackageManager packageManager;
    private static MessageSource messageSource;

    /**
     * <p>
     * Constructor used by spring, allowing the static fields to be set appropriately.
     * </p>
     *
     * @param esbServiceInvoker
     *            the service invoker currently configured
     * @param esbPackageManager
     *            the package manager currently configured
     */
    @Autowired
    CoreMethods( final ServiceInvoker esbServiceInvoker, final PackageManager esbPackageManager ) {
        // This assigns a static field through an instance. Each construction replaces the invoker
        // for all callers, so the last instance Spring builds wins.
        this.serviceInvoker = esbServiceInvoker;
        this.packageManager = esbPackageManager;
    }

    /**
     * <p>
     * Returns the "messageSource" bean of the web application context of the 'core' package, looking it up on first
     * use.
     * </p>
     *
     * @return the core message source
     * @throws io.toro.integrate.core.exception.ToroException
     */
    private static MessageSource getMessageSource() throws ToroException {
        // The core message source is looked up once and then cached in the static field. The first
        // call therefore needs a package named "core" that is deployed with a servlet context and
        // a web application context.
        if ( messageSource == null ) {
            final WebApplicationContext springContext =
                    WebApplicationContextUtils.getWebApplicationContext( packageManager.getPackage( "core" ).getServletContext() );
            // Spring's typed getBean throws if no bean named "messageSource" exists or if it is
            // not a MessageSource. When that happens, nothing is cached and the next call tries
            // again.
            messageSource = springContext.getBean( "messageSource", MessageSource.class );
        }

        // Once set, this field is never cleared, so later calls keep using the same core bean.
        return messageSource;
    }

    /**
     * <p>
     * Gets a bean from the spring context of the TORO Integrate package that the script is in. If the package has no
     * spring context, it will check the TORO Integrate-wide spring context
     * </p>
     * <p>
     * <b>Example usage:</b>
     * </p>
     * 
     * <pre>
     *     def bean = 'beanName'.bean()
     * </pre>
     * 
     * @param name The name of the spring bean to access
     * @param <T> the type of the bean
     * @return the spring bean
     * @throws io.toro.integrate.core.exception.ToroException
     */
    @GloopParameter( "The spring bean" )
    @GloopComment( "<p>Gets a bean from the spring context of the TORO Integrate package that the script is in. If the bean isn't\n"
            + "defined in the package spring context, it will check the TORO Integrate-wide spring context</p> <p><b>Example\n"
            + "usage:</b></p>\n" + "<pre>\n" + "    def bean = 'beanName'.bean()\n" + "</pre>" )
    public static <T> T bean( @GloopParameter( "The name of the spring bean to access" ) String name )
        throws ToroException {
        // Get the current package the script is running under
        final ESBPackage esbPackage = GroovyMethods.getPackage();

        // Check if a spring context exists, if so, get the bean
        if ( esbPackage != null ) {
            // The package context is consulted first. The integrate-wide lookup below runs only
            // when there is no current package or the package has no Spring context.
            final ApplicationContext applicationContext = esbPackage.getSpringContext();
            if ( applicationContext != null ) {
                // A missing bean here is not caught, so it does not fall through to the
                // integrate-wide lookup. The cast to T is unchecked, so a type mismatch shows up
                // where the caller uses the result, not here.
                return (T) applicationContext.getBean( name );
            }
        }

        // If no package or package spring context exists, get the bean from the integrate context
        return BeanUtils.<T> getBean( name );
    }

    /**
     * <p>
     * Gets an object from the JNDI context of the TORO Integrate server. If the object isn't defined in the context,
     * an exception will be thrown
     * </p>
     * <p>
     * <b>Example usage:</b>
     * </p>
     * 
     * <pre>
     *     def bean = 'beanName'.jndi()
     * </pre>
     * 
     * @param name The name of the jndi resource to retrieve
     * @param <T> the type of the jndi object
     * @return the jndi object
     * @throws io.toro.integrate.core.exception.ToroException
     */
    @GloopParameter( "The jndi object" )
    @GloopComment( "<p>Gets an object from the JNDI context of the TORO Integrate server. If the object isn't defined in the context,\n"
            + "an exception will be thrown</p> <p><b>Example usage:</b></p>\n"
            + "<pre>\n"
            + "    def bean = 'beanName'.jndi()\n" + "</pre>" )
    public static <T> T jndi( @GloopParameter( "The name of the JNDI location to access" ) String name )
        throws ToroException {
        // Lookup, typing and the failure when the name is unbound are all left to ESBUtils.
        return ESBUtils.<T> getJNDIObject( name );
    }

    /**
     * Invoke another TORO Integrate service using reflection.
     * 
     * @param serviceName The name of the service to call
     * @param parameters The parameters to pass to that service
     * @return The value returned from the invoked service. <b>Note:</b> If the return type is void, null is returned.
     * @throws io.toro.integrate.core.exception.ToroException
     */
    @SuppressWarnings( "unchecked" )
    @GloopParameter( "The value returned from the invoked service. <b>Note:</b> If the return type is void, null is returned." )
    @GloopComment( "<p>Invokes another TORO Integrate service using reflection.</p>\n"
            + "<p><b>Example usage:</b></p>\n"
            + "<pre>\n"
            + "     def customerData = [ name:'Gromit', likes:'cheese', id:1234 ]\n"
            + "     def serviceInvokedObj = 'serviceName'.invoke( customerData )\n" + "</pre>" )
    public static Object invoke( @GloopParameter( "The name of the service to call" ) String serviceName,
            @GloopParameter( "Parameters to pass in to the service" ) Map<String, Object> parameters )
        throws Throwable {
        // Get the package the script is being run under, and invoke the service
        final ESBPackage esbPackage = GroovyMethods.getPackage();
        // The target package is the one the running script belongs to. With no such package,
        // nothing is invoked and a ToroException is thrown instead.
        if ( esbPackage != null ) {
            // The parameter map is handed over as given. Whatever the service does with it is
            // visible to the caller afterwards.
            return serviceInvoker.invokeService( esbPackage, serviceName, parameters );
        }

        // If there is no package set, the invocation cannot happen
        throw new ToroException( "No package has been set, cannot invoke services" );
    }

    /**
     * Invokes another TORO Integrate service using reflection.
     *
     * @param packageName The name of the package that contains the service
     * @param serviceName The name of the service to call
     * @param parameters  The parameters to pass to that service
     * @return The value returned from the invoked service. <b>Note:</b> If the return type is void, null is returned.
     * @throws io.toro.integrate.core.exception.ToroException
     */
    @SuppressWarnings( "unchecked" )
    @GloopParameter( "The value returned from the invoked service. <b>Note:</b> If the return type is void, null is returned." )
    @GloopComment( "<p>Invokes another TORO Integrate service using reflection.</p>\n"
            + "<p><b>Example usage:</b></p>\n"
            + "<pre>\n"
            + "     def customerData = [ name:'Gromit', likes:'cheese', id:1234 ]\n"
            + "     def serviceInvokedObj = 'packageName'.invoke('serviceName', customerData )\n" + "</pre>" )
    public static Object invoke( @GloopParameter( "The name of the package that contains the service" ) String packageName,
            @GloopParameter( "The name of the service to call" ) String serviceName,
            @GloopParameter( "The parameters to pass to the service" ) Map<String, Object> parameters )
        throws Throwable {
        // Get the specified package, and invoke the service
        ESBPackage esbPackage = packageManager.getPackage( packageName );
        // A null result means no package with that name is known. The exception message includes
        // the name to make this visible.
        if ( esbPackage != null ) {
            return serviceInvoker.invokeService( esbPackage, serviceName, parameters );
        }

        // If the package was not found, the invocation cannot happen
        throw new ToroException( "No package with name " + packageName + " has been found, cannot invoke service" );
    }

    /**
     * Invokes another TORO Integrate service using reflection.
     *
     * @param packageName The name of the package that contains the service
     * @param serviceName The name of the service to call
     * @return The value returned from the invoked service. <b>Note:</b> If the return type is void, null is returned.
     * @throws io.toro.integrate.core.exception.ToroException
     */
    @SuppressWarnings( "unchecked" )
    @GloopParameter( "The value returned from the invoked service. <b>Note:</b> If the return type is void, null is returned." )
    @GloopComment( "<p>Invokes another TORO Integrate service using reflection.</p>\n"
            + "<p><b>Example usage:</b></p>\n"
            + "<pre>\n"
            + "    def serviceInvokedObj = 'packageName'.invoke('serviceName')\n" + "</pre>" )
    public static Object invoke( @GloopParameter( "The name of the package that contains the service" ) String packageName,
            @GloopParameter( "The name of the service to call" ) String serviceName )
        throws Throwable {
        // A new HashMap per call gives each invocation its own empty, mutable parameter map, so no
        // map is shared between calls.
        return invoke( packageName, serviceName, new HashMap<String, Object>() );
    }

    /**
     * Invokes another TORO Integrate service using reflection.
     * 
     * @param serviceName The name of the service to call
     * @return The value returned from the invoked service. <b>Note:</b> If the return type is void, null is returned.
     * @throws io.toro.integrate.core.exception.ToroException
     */
    @SuppressWarnings( "unchecked" )
    @GloopParameter( "The value returned from the invoked service. <b>Note:</b> If the return type is void, null is returned." )
    @GloopComment( "<p>Invokes another TORO Integrate service using reflection.</p>\n" + "<p><b>Example usage:</b></p>\n"
            + "<pre>\n" + "    def serviceInvokedObj = 'serviceName'.invoke()\n" + "</pre>" )
    public static Object invoke( @GloopParameter( "The name of the service to invoke" ) String serviceName )
        throws Throwable {
        // This overload targets the script's current package, not a named package. It fails the
        // same way when no package is set.
        return invoke( serviceName, new HashMap<String, Object>() );
    }

    /**
     * A helper method for this class
     * @return always {@code null}
     */
    @GloopComment( "<p>A helper method for this class</p>" )
    public static User getUser() {
        // As shown, this always returns null, so callers must handle a missing user.
        return null;
    }

    /**
     * Get the username of the current logged in user.
     * @return the username of the current logged in user
     */
    @GloopParameter( "Username of the current logged in user" )
    @GloopComment( "<p>Get the username of the current logged in user.</p>\n" +
            "<p><b>Example usage:</b></p>\n" +
            "<pre>\n" +
            "   def username = getUserName()\n" +
            "   println username\n" +
            "</pre>" )
    public static String getUserName() {
        // getUser() is called twice. A null user yields the empty string rather than null, so
        // callers never receive null from this method.
        return getUser() == null ? "" : getUser().getUsername();
    }

    /**
     * Try to resolve the message using all the attributes contained within {@code MessageSourceResolvable} argument
     * that was passed in. Resolving message will use
     * MessageSource bean declared on your webapp. If MessageSource
     * or message is not found on your webapp. Integrate will use its core MessageSource to resolve the message. Treat
     * as an error if the message can't be found.
     * <p/>
     *
     * @param resolvable the value object storing attributes required to properly resolve a message
     * @param localeISO  the Locale in which to do the lookup
     * @return the resolved message
     * @throws io.toro.integrate.core.exception.ToroException
     *
     * @NOTE We must throw a {@code NoSuchMessageException} on this method since at the time of calling this method we
     *       aren't able to determine if the {@code defaultMessage} property of the resolvable is null or not.
     */
    @GloopParameter( "the resolved message" )
    @GloopComment( "<p>Try to resolve the message using all the attributes contained within {@code MessageSourceResolvable} argument\n"
            + "that was passed in. Resolving message will use MessageSource bean declared on your webapp. If MessageSource or\n"
            + "message is not found on your webapp. Integrate will use its core MessageSource to resolve the message. Treat as\n"
            + "an error if the message can't be found. </p> <p><b>NOTE:</b> We must throw a {@code NoSuchMessageException} on\n"
            + "this method since at the time of calling this method we aren't able to determine if the {@code defaultMessage}\n"
            + "property of the resolvable is null or not.</p> <p><b>Example usage:</b></p>\n<pre>\n"
            + "     println 'en'.resolveCode( resolvable );\n" + "</pre>" )
    @GloopHide
    public static String resolveCode(
            @GloopParameter( "the Locale in which to do the lookup" ) String localeISO,
            @GloopParameter( "value object storing attributes required to properly resolve a message" ) MessageSourceResolvable resolvable )
            throws ToroException, NoSuchMessageException {
        // get the esb package that this script is intercepted to run upon
        ESBPackage esbPackage = GroovyMethods.getPackage();
        // The package check comes before the locale is built. A call outside a package fails with
        // a ToroException even when the core source could resolve the message.
        if ( esbPackage == null ) {
            // no package has been set, throw an exception and stop execution
            throw new ToroException( "No package has been set, cannot resolve code" );
        }

        // The string is split into language and country: "en" gives the language "en", and
        // "en_US" the language "en" with the country "US".
        Locale locale = StringUtils.parseLocaleString( localeISO );
        // Only NoSuchMessageException from the package context is swallowed to trigger the core
        // fallback. Any other exception from the package lookup propagates to the script.
        try {
            // get package ctx
            ApplicationContext applicationContext = esbPackage.getSpringContext();
            // A package without its own Spring context skips straight to the core message source.
            if ( applicationContext != null ) {
                // If the resolvable carries a default message, Spring returns that default instead
                // of throwing. In that case the core source is never consulted for packages that
                // have a context.
                return applicationContext.getMessage( resolvable, locale );
            }
        } catch ( NoSuchMessageException e ) {
            // ignore this exception. This will only cause us to use Integrate core MessageSource to try to resolve the
            // message
        }

        // if the package has no context or the message wasn't found there, get from Core context
        return getMessageSource().getMessage( resolvable, locale );
    }

    /**
     * Try to resolve the message. Resolving message will use MessageSource bean declared on your webapp. If
     * MessageSource or message is not found on your webapp. Integrate will use its core MessageSource to resolve the
     * message. Treat as an error if the message can't be found.
     * <p/>
     *
     * @param code the code to lookup up, such as 'calculator.noRateSet'
     * @param localeISO the Locale in which to do the lookup
     * @param args Array of arguments that will be filled in for params within the message (params look like "{0}",
     *            "{1,date}", "{2,time}" within a message), or {@code null}/ignore field if none.
     * @return the resolved message
     * @throws io.toro.integrate.core.exception.ToroException
     */
    @GloopParameter( "the resolved message" )
    @GloopComment( "<p>Try to resolve the message. Treat as an error if the message can't be found. Resolving message will use\n"
            + "MessageSource bean declared on your webapp. If MessageSource or message is not found on your webapp. Integrate\n"
            + "will use its core MessageSource to resolve the message. Treat as an error if the message can't be found.</p>\n"
            + "<p><b>Example usage:</b></p>\n"
            + "<pre>\n"
            + "     println 'en'.resolveCode( 'message', ['param1','param2'] as String[] );\n"
            + "     println 'en'.resolveCode( 'sayName' );\n" + "</pre>" )
    public static String resolveCode(
            @GloopParameter( "the Locale in which to do the lookup" ) String localeISO,
            @GloopParameter( "the code to lookup up, such as 'calculator.noRateSet'" ) final String code,
            @GloopParameter( "Array of arguments that will be filled in for params within the message (params look like \"{0}\",\n"
                    + "\"{1,date}\", \"{2,time}\" within a message), or {@code null}/ignore field if none." ) final Object... args )
            throws ToroException, NoSuchMessageException {
        // get the esb package that this script is intercepted to run upon
        ESBPackage esbPackage = GroovyMethods.getPackage();
        // This check has the same placement as in the resolvable overload. A missing package is an
        // error here even though the core source might hold the code.
        if ( esbPackage == null ) {
            // no package has been set, throw an exception and stop execution
            throw new ToroException( "No package has been set, cannot resolve code" );
        }

        // The same parsing rule applies: "en_US" is split into language and country.
        Locale locale = StringUtils.parseLocaleString( localeISO );
        // A NoSuchMessageException from the package context is swallowed so that the core source
        // gets a second try. If the core source also lacks the code, its NoSuchMessageException
        // reaches the caller.
        try {
            // get package ctx
            ApplicationContext applicationContext = esbPackage.getSpringContext();
            // Packages without a Spring context resolve only against the core source.
            if ( applicationContext != null ) {
                // args may be null or empty. A Groovy call with no extra arguments passes an empty
                // array, and messages with no placeholders ignore the args.
                return applicationContext.getMessage( code, args, locale );
            }
        } catch ( NoSuchMessageException e ) {
            // ignore this exception. This will only cause us to use Integrate core MessageSource to try to resolve the
            // message
        }

        // no message was found in the package source, use the core source to try to find it
        return getMessageSource().getMessage( code, args, locale );
    }

    /**
     * Try to resolve the message. Return default message if no message was found. Resolving message will use
     * MessageSource bean declared on your webapp. If MessageSource or message is not found on your webapp. Integrate
     * will use its core MessageSource to resolve the message. Treat as an error if the message can't be found.
     * <p/>
     *
     * @param code the code to lookup up, such as 'calculator.noRateSet'
     * @param localeISO the Locale in which to do the lookup
     * @param defaultMessage String to return if the lookup fails
     * @param args Array of arguments that will be filled in for params within the message (params look like "{0}",
     *            "{1,date}", "{2,time}" within a message), or {@code null} or ignore field if none.
     * @return the resolved message
     * @throws io.toro.integrate.core.exception.ToroException
     */
    @GloopParameter( "the resolved message" )
    @GloopComment( "<p>Try to resolve the message. Return default message if no message was found. Resolving message will use\n"
            + "MessageSource bean declared on your webapp. If MessageSource or message is not found on your webapp. Integrate\n"
            + "will use its core MessageSource to resolve the message. Treat as an error if the message can't be found.</p>\n"
            + "<p><b>Example usage:</b></p>\n"
            + "<pre>\n"
            + "     println 'en'.resolveCode( 'message', 'defaultMessageCode', ['param1','param2'] as String[] );\n"
            + "     println 'en'.resolveCode( 'sayName', 'defaultMessageCode' );\n" + "</pre>" )
    public static String resolveCode(
            @GloopParameter( "the Locale in which to do the lookup" ) String localeISO,
            @GloopParameter( "the code to lookup up, such as 'calculator.noRateSet'" ) String code,
            @GloopParameter( "String to return if the lookup fails" ) String defaultMessage,
            @GloopParameter( "Array of arguments that will be filled in for params within the message (params look like \"{0}\",\n"
                    + "\"{1,date}\", \"{2,time}\" within a message), or {@code null} or ignore field if none." ) Object... args )
            throws ToroException, NoSuchMessageException {
        // get the esb package that this script is intercepted to run upon
        ESBPackage esbPackage = GroovyMethods.getPackage();
        // This is the same precondition: a current package is required before any lookup, default
        // message or not.
        if ( esbPackage == null ) {
            // no package has been set, throw an exception and stop execution
            throw new ToroException( "No package has been set, cannot resolve code" );
        }

        // The locale is parsed by the same rule as the other overloads.
        Locale locale = StringUtils.parseLocaleString( localeISO );
        // This catch only matters if the package context still throws despite the default message.
        // Otherwise the package lookup below already returns its result.
        try {
            // get package ctx
            ApplicationContext applicationContext = esbPackage.getSpringContext();
            // Without a package context, the default message is applied by the core source
            // instead. The outcome for a missing code is still the default, not an exception.
            if ( applicationContext != null ) {
                // When given a default message, Spring's getMessage returns it rather than
                // throwing. So for a package with a context, an unknown code yields
                // defaultMessage, and the core source is not tried.
                return applicationContext.getMessage( code, args, defaultMessage, locale );
            }
        } catch ( NoSuchMessageException e ) {
            // ignore this exception. This will only cause us to use Integrate core MessageSource to try to resolve the
            // message
        }

        // no message was found in the package source, use the core source to try to find it
        return getMessageSource().getMessage( code, args, defaultMessage, locale );
    }
}
