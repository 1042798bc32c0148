package io.toro.integrate.core.util;

import io.toro.integrate.core.exception.ToroException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * ClassPathUtils is helper class to manipulate classpath.
 * Methods using reflection may be not compatible with security managers.
 *
 */
public class ClassPathUtils {

	/**
	 * addToClassPath works only where the system class loader is a URLClassLoader (up to Java 8);
	 * elsewhere it throws a ToroException.
	 */
	private static ClassLoader sysloader = ClassLoader.getSystemClassLoader();
	private static Class sysclass = URLClassLoader.class;
	private static Class parentclass = ClassLoader.class;
	private static Method addUrlMethod = null;
	private static Method findClassMethod = null;
	private static Method loadClass2Method = null;

	/**
	 * Adds the content pointed by the URL to the classpath by using reflection
	 * 
	 * @param u point to the jars / dir
	 * @throws ToroException
	 */
	@SuppressWarnings("unchecked")
	public static void addToClassPath(URL u) throws ToroException
	{
		try
		{
			// The reflective Method is looked up and made accessible once, then reused.
			if(addUrlMethod == null) {
				addUrlMethod = sysclass.getDeclaredMethod("addURL", URL.class);
				addUrlMethod.setAccessible(true);
			}
			// Adding the URL to the system loader makes it visible to every class that loader
			// resolves.
			addUrlMethod.invoke(sysloader,new Object[]{ u });
		}
		catch(Throwable t)
		{
			t.printStackTrace();
			throw new ToroException("Error, could not add URL to system classloader");
		}
	}

	/**
	 * findClass is 'protected', so it is called through reflection.
	 */
	public static Class findClass(String className, ClassLoader classLoader) throws ClassNotFoundException
	{
		try {
			if(findClassMethod == null) {
				// findClass is taken from URLClassLoader, so a loader of another kind (such as the
				// system class loader since Java 9) finds nothing here.
				findClassMethod = sysclass.getDeclaredMethod("findClass", String.class);
				findClassMethod.setAccessible(true);
			}
			return (Class) findClassMethod.invoke(classLoader, className);
		}
		catch(InvocationTargetException e)
		{
			// Unwraps to the deepest cause, so a ClassNotFoundException raised by the loader is
			// rethrown as it is.
			Throwable ex = ESBUtils.getRootCause(e);
			if (ex instanceof ClassNotFoundException)
				throw (ClassNotFoundException)ex;
			throw new ClassNotFoundException("InvocationTargetException", e);
		}
		catch(NoSuchMethodException e)
		{
			throw new ClassNotFoundException("NoSuchMethodException", e);
		}
		catch(IllegalArgumentException e)
		{
			throw new ClassNotFoundException(className, e);
		}
		catch(IllegalAccessException e)
		{
			throw new ClassNotFoundException("IllegalAccessException", e);
		}
	}

	/**
	 * Use the protected 'loadClass' method
	 * 
	 */
	public static Class loadClass(String className, boolean resolve, ClassLoader classLoader) throws ToroException, ClassNotFoundException
	{
		try {
			//loadClass(String name, boolean resolve)
			if(loadClass2Method == null) {
				// Declared on ClassLoader, so this works for any loader. A resolve value of true
				// also links the class.
				loadClass2Method = parentclass.getDeclaredMethod("loadClass", String.class, boolean.class);
				loadClass2Method.setAccessible(true);
			}
			return (Class) loadClass2Method.invoke(classLoader, className, resolve);
		}
		catch(InvocationTargetException e)
		{
			// Only ClassNotFoundException keeps its own type; every other failure becomes a
			// ToroException.
			Throwable ex = ESBUtils.getRootCause(e);
			if (ex instanceof ClassNotFoundException)
				throw (ClassNotFoundException)ex;
			throw new ToroException(e);
		}
		catch(NoSuchMethodException e)
		{
			throw new ToroException(e);
		}
		catch(IllegalAccessException e)
		{
			throw new ToroException(e);
		}
	}
}
