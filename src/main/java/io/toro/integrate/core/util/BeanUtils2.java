/*
 * Looks up beans through a ToroBeanManager that is fetched from JNDI and cached in a static field,
 * returning Optional results instead of throwing when the manager is unavailable.
 */
package io.toro.integrate.core.util;

import io.toro.integrate.core.exception.ToroException;
import io.toro.integrate.core.manager.ToroBeanManager;

import java.util.Optional;

public final class BeanUtils2 {

	private static ToroBeanManager tbm;

	private BeanUtils2() {

	}

	private static Optional<ToroBeanManager> getBeanManager() {
		// A failed lookup leaves the field null, so every later call tries JNDI again.
		if (tbm == null) {
			try {
				tbm = (ToroBeanManager) ESBUtils.getJNDIObject("java:comp/env/esb/beanLookup");
			} catch (ToroException e) {
				// Ignore
			}
		}

		return Optional.ofNullable(tbm);
	}

	public static <T> Optional<T> getBean(String name, Class<T> clazz) {
		// map also turns a null bean into an empty Optional.
		return getBeanManager().map(m -> m.getBean(name, clazz));
	}

	public static <T> Optional<T> getBean(Class<T> clazz) {
		return getBeanManager().map(m -> m.getBean(clazz));
	}

	public static <T> Optional<T> getBean(String name) {
		return getBeanManager().map(m -> m.getBean(name));
	}
}
