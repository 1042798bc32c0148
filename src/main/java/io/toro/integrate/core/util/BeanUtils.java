/*
 * Looks up beans by name or type, caching in a static field the ToroBeanManager fetched from JNDI
 * on the first name lookup; a leading "bean:" is stripped before the name is looked up.
 */
package io.toro.integrate.core.util;

import io.toro.integrate.core.esbpackage.model.ESBPackage;
import io.toro.integrate.core.exception.ToroException;
import io.toro.integrate.core.manager.ToroBeanManager;

import org.apache.commons.lang.StringUtils;

public class BeanUtils {

	private static ToroBeanManager toroBeanManager = null;

	/**
	 * @deprecated Use {@link #getBean(String name)} instead
	 */
	@Deprecated
	public static <T>T getBean(String name, ESBPackage esbPackage) throws ToroException {
		// A "bean:" name tries the package's own Spring context first; any failure or null result,
		// including a null esbPackage, falls through to the shared manager.
		try {
			Object obj = null;
			if(!StringUtils.isEmpty(name) && name.startsWith("bean:")) {
				obj = esbPackage.getSpringContext().getBean(name.substring(5));
			}
			if(obj != null) {
				return (T) obj;
			}
		} catch (Throwable e) {
			// nothing to do here
		}

		return getBean(name);

	}

	public static <T>T getBean(String name) throws ToroException {
		if (toroBeanManager == null) {
			toroBeanManager = (ToroBeanManager) ESBUtils.getJNDIObject("java:comp/env/esb/beanLookup");
		}

		if(!StringUtils.isEmpty(name) && name.startsWith("bean:")) {
			return (T) toroBeanManager.getBean(name.substring(5));
		} else {
			return (T) toroBeanManager.getBean(name);
		}
	}

	public static <T>T getBean(Class<T> clazz) throws ToroException {
		// Delegates to BeanUtils2; when the manager is unavailable its Optional is empty, and
		// get() throws NoSuchElementException.
		return BeanUtils2.getBean(clazz).get();
	}
}
