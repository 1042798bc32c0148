/*
 * Looks up beans by name, by required type, or by both.
 */
package io.toro.integrate.core.manager;

public interface ToroBeanManager {

  <T> T getBean(String name);

  <T> T getBean(Class<T> requiredType);

  <T> T getBean(String name, Class<T> requiredType);
}
