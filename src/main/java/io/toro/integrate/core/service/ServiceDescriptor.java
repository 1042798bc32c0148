package io.toro.integrate.core.service;

/**
 * Description for {@link PackageServiceMeta} , {@link ServiceMeta} and {@link ServiceGroupMeta}.
 */
public interface ServiceDescriptor {

  /**
   * The String representation for the service descriptor
   *
   * @return String
   */
  String getServiceString();
}
