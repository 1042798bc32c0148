package io.toro.integrate.core.esbpackage.manager;

import io.toro.integrate.core.esbpackage.model.ESBPackage;
import io.toro.integrate.core.esbpackage.model.Endpoint;
import io.toro.integrate.core.exception.esbpackage.IntegratePackageException;
import io.toro.integrate.core.exception.esbpackage.PackageNotFoundException;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.Collection;
import java.util.function.Predicate;

/**
 * PackageManager maintains {@code ESBPackage}s
 */
@Deprecated
public interface PackageManager {
  /**
   * Creates and adds a new ESBPackage with the provided name
   *
   * @param packageName  name of the package
   * @param id           optional id of the package; the name when null
   * @param version      optional version of the package
   * @return reference to the newly created package
   */
  @Deprecated
  ESBPackage addPackage(String packageName, String id, String version) throws IntegratePackageException;

  /**
   * Compiles the package
   *
   * @param packageName name of ESBPackage
   */
  public void compilePackage(String packageName)
      throws IntegratePackageException;

  /**
   * Configuration is written fully qualified because a bare Package would resolve to
   * java.lang.Package, which every Java file imports implicitly.
   */
  void configurePackage(String packageName, io.toro.integrate.core.ipackage.Package.Configuration configuration)
      throws IntegratePackageException;

  /**
   * Enable an existing ESBPackage.
   *
   * @param packageName name of ESBPackage to enable
   * @param deepEnable if true, will make sure the package and its dependencies are enable, otherwise,
   *                     will only enable the provide package
   */
  public void enablePackage(String packageName, boolean deepEnable)
      throws IntegratePackageException;

  /**
   * Disable a running ESBPackage.
   *
   * @param packageName name of ESBPackage to disable
   */
  public void disablePackage(String packageName)
      throws IntegratePackageException;

  /**
   * Initializes the components of a package at startup.
   *
   * @param packageName the name of the {@link ESBPackage} to be initialized
   * @throws IntegratePackageException if the package components could not be initialized
   */
  void initializePackageComponents(String packageName) throws IntegratePackageException;
  /**
   * Delete a package from the system completely
   *
   * @param packageName name of the package to delete
   */
  @Deprecated
  public void deletePackage(String packageName)
      throws IntegratePackageException;

  /**
   * Destroys the package manager.
   */
  public void destroy();

  /**
   * Get all packages that depend on a package with the provided name
   *
   * @param name name of a loaded ESBPackage
   * @return list of packages that depend on the provided package name
   */
  public Collection<ESBPackage> getChildPackages(String name)
      throws IntegratePackageException;

  /**
   * Get a ESBPackage with the provided name
   *
   * @param name name of the package
   * @return loaded package object, otherwise null
   */
  public ESBPackage getPackage(String name);

  /**
   * Get all currently loaded packages
   *
   * @return loaded packages
   */
  public default Collection<ESBPackage> getPackages() {
    // Passes a predicate that accepts every package, so implementers only need to provide the
    // filtered overload.
    return getPackages(a -> true);
  }

  /**
   * Takes java.util.function.Predicate, while PackageManager2 takes Guava's Predicate; a lambda
   * fits either, but a Predicate object of one type cannot be passed to the other directly.
   */
  public Collection<ESBPackage> getPackages(Predicate<ESBPackage> predicate);

  public String getPackageXml(String name);

  /**
   * Gets all loaded parent packages of a ESBPackage.
   * Iterates through all loaded EBSPackages and returns all parents the provided
   * ESBPackage depends on.
   *
   * @param name name of loaded ESBPackage
   * @return all loaded ESBPackages that the provided ESBPackage depends on
   */
  public Collection<ESBPackage> getParentPackages(String name)
      throws IntegratePackageException;


  /**
   * File form of the three-argument import; overwrite means the same as in the InputStream
   * overload.
   */
  public Collection<ESBPackage> importPackage(File packageZip, boolean startOnCreate, boolean overwrite)
          throws IntegratePackageException;
  
  /**
   * Unlike the two-argument InputStream form, this one is abstract, so each implementation decides
   * the overwrite behaviour.
   */
  public Collection<ESBPackage> importPackage(File packageZip, boolean startOnCreate) throws IntegratePackageException;

  /**
   * Import a package file
   *
   * @param stream        inputstream of a zip file that contains a package
   * @param startOnCreate indicates if the new package will be started on creation
   * @return list of packages imported
   * @see #importPackage(InputStream, boolean, boolean)
   */
  default public Collection<ESBPackage> importPackage(InputStream stream, boolean startOnCreate)
          throws IntegratePackageException {
    // Fixes overwrite to false, so this overload never asks for existing packages with the same
    // name to be overwritten.
    return this.importPackage(stream, startOnCreate, false);
  }
  
  /**
   * The full InputStream overload that the two-argument default delegates to.
   */
  public Collection<ESBPackage> importPackage(InputStream stream, boolean startOnCreate, boolean overwrite)
          throws IntegratePackageException;

  /**
   * Loads the Package Manager with already saved packages.
   */
  void init() throws IntegratePackageException;

  /**
   * Adds an Endpoint to an existing ESBPackage.
   *
   * @param packageName name of an existing ESBPackage
   * @param serviceName type of service to inject into the package
   * @param content     appropriate content to augment the service injection
   * @return reference to newly installed Endpoint
   */
  @Deprecated
  public Endpoint installEndpoint(String packageName, String serviceName, String content)
      throws IntegratePackageException;

  /**
   * Adds the provided jar file to an existing ESBPackage under the provided file name.
   *
   * @param packageName name of a ESBPackage
   * @param path        path to an existing jar file
   * @param jarFileName the name to give the jar file
   */
  @Deprecated
  public void installJar(String packageName, Path path, String jarFileName)
      throws IntegratePackageException;

  /**
   * Adds a service (reference) to an existing ESBPackage
   * @param packageName the name of the package this install service action is targeting
   * @param service the service to install
   * @param scope correlated scope for the service
   * @param content raw data to create the service
   */
  @Deprecated
  void installService(String packageName, String service, String scope, String content)
      throws IntegratePackageException;

  /**
   * Saves an ESBPackage into the system
   *
   * @param esbPackage the object to save
   * @return reference to the saved object
   */
  @Deprecated
  public ESBPackage savePackage(ESBPackage esbPackage)
      throws IntegratePackageException;


  /**
   * Takes only a name; unlike enablePackage, there is no flag for also handling dependencies.
   */
  void startPackage(String packageName)
      throws IntegratePackageException;

  public void stopPackage(String packageName)
      throws IntegratePackageException;

  /**
   * Modifies the logo image for a particular package
   *
   * @param packageName name of package to modify
   * @param logoStream inputstream of the logo image
   * @return relative path to the newly installed logo to the package
   * @throws PackageNotFoundException if the named package is not found
   * @throws IntegratePackageException exception during image transfer
   */
  @Deprecated
  public Path updateLogo(String packageName, InputStream logoStream)
      throws PackageNotFoundException, IntegratePackageException;
}
