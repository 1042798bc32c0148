package io.toro.integrate.core.esbpackage.manager;

import com.google.common.base.Predicate;

import io.toro.integrate.core.esbpackage.event.PackageEventListener;
import io.toro.integrate.core.esbpackage.model.ESBPackage;
import io.toro.integrate.core.esbpackage.model.JMSDestination;
import io.toro.integrate.core.exception.ToroException;

import java.io.File;
import java.io.InputStream;
import java.util.Collection;
import java.util.List;

/**
 * PackageManager maintains {@code ESBPackage}s
 */
@Deprecated
public interface PackageManager2 {
  /**
   * Adds a jar file to a package
   */
  public void addJar(ESBPackage esbPackageBundle, File fileToInstall, String fileName) throws ToroException;

  /**
   * Creates and adds a new ESBPackage with the provided name
   *
   * @param packageName  name of the package
   * @param contextPath  optional contextPath to use for the package
   * @param dependencies comma separated list of packages that the new package depends on
   */
  public void addPackage(String packageName, String contextPath, String dependencies) throws ToroException;

  /**
   * Counterpart of removePackageEventListener.
   */
  public void addPackageEventListener(final PackageEventListener pel);

  /**
   * Compiles the package
   *
   * @param packageName name of ESBPackage
   */
  public void compilePackage(String packageName)
      throws ToroException;

  public void configurePackage(ESBPackage esbPackageBundle) throws ToroException;

  /**
   * Delete a package from the system completely
   *
   * @param packageName name of the package to delete
   */
  public void deletePackage(String packageName)
      throws ToroException;

  /**
   * Destroys the package manager.
   */
  public void destroy() throws ToroException;

  /**
   * Varargs, so callers may pass any number of candidate packages, including none.
   */
  public ESBPackage getActiveJMSDestinationPackage(JMSDestination destination, ESBPackage... esbPackages);

  /**
   * Get all packages that depend on the provided package
   *
   * @return list of packages that depend on the provided package
   */
  public List<ESBPackage> getChildPackages(ESBPackage esbPackage) throws ToroException;

  /**
   * Get a ESBPackage with the provided name
   *
   * @param name name of the package
   * @return loaded package object, otherwise null
   */
  public ESBPackage getPackage(String name) throws ToroException;

  /**
   * Get all currently loaded packages
   *
   * @return loaded packages
   */
  public Collection<ESBPackage> getPackages() throws ToroException;

  /**
   * Takes Guava's com.google.common.base.Predicate, not the java.util.function one used by
   * PackageManager.
   */
  public Collection<ESBPackage> getPackages(Predicate<ESBPackage> predicate) throws ToroException;

  public String getPackageXml(String name) throws ToroException;

  /**
   * Gets all loaded parent packages of a ESBPackage.
   * Iterates through all loaded EBSPackages and returns all parents the provided
   * ESBPackage depends on.
   *
   * @return all loaded ESBPackages that the provided ESBPackage depends on
   */
  public List<ESBPackage> getParentPackages(ESBPackage esbPackage) throws ToroException;

  public boolean hasCyclicDependencies(ESBPackage esbPackage) throws ToroException;

  /**
   * Lets the caller supply the foundDependencies list instead of starting without one.
   */
  public boolean hasCyclicDependencies(ESBPackage esbPackage, List<String> foundDependencies) throws ToroException;

  /**
   * Same as the InputStream overload below, but reads the zip from a file.
   */
  public void importPackage(File packageZip, boolean startOnCreate, boolean overwrite) throws ToroException;

  /**
   * Import a package file
   *
   * @param packageZip    inputstream of a zip file that contains a package
   * @param startOnCreate indicates if the new package will be started on creation
   * @param overwrite     indicates if existing packages with the same name should be overwritten
   */
  public void importPackage(InputStream packageZip, boolean startOnCreate, boolean overwrite) throws ToroException;

  /**
   * Loads the Package Manager with already saved packages
   */
  public void init() throws ToroException;

  /**
   * Adds a service (reference) to an existing ESBPackage
   *
   * @param esbPackageName the name of the esb package the service will be added to
   */
  public void installService(String esbPackageName, String serviceName, String serviceAlias, String serviceScope)
      throws ToroException;

  public void removePackageEventListener(final PackageEventListener pel);

  /**
   * Takes the package object rather than a name, unlike PackageManager.updateLogo, and returns no
   * path.
   */
  public void saveLogo(ESBPackage esbPackage, InputStream stream) throws ToroException;

  /**
   * Saves an ESBPackage into the system
   */
  public void savePackage(ESBPackage esbPackageBundle) throws ToroException;

  public void startPackage(String packageName)
      throws ToroException;

  public void stopPackage(String packageName)
      throws ToroException;
}
