package io.toro.integrate.core.util;

import com.google.common.annotations.Beta;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.google.common.net.InetAddresses;

import io.toro.integrate.common.ESBPackageSupplier;
import io.toro.integrate.context.ApplicationContextHolder;
import io.toro.integrate.core.esbpackage.manager.PackageManager;
import io.toro.integrate.core.esbpackage.model.ESBPackage;
import io.toro.integrate.core.exception.ToroException;
import io.toro.integrate.core.exception.ToroRuntimeException;
import io.toro.integrate.core.http.ESBHTTPConstants;
import io.toro.integrate.core.manager.ToroBeanManager;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.Collections;
import java.util.Optional;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.servlet.http.HttpServletRequest;

import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.util.AntPathMatcher;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

public final class ESBUtils {

	protected static final ESBLogger logger = new ESBLogger(LoggerFactory.getLogger(ESBUtils.class));

	private ESBUtils() {
		throw new AssertionError("Intentionally unimplemented");
	}

	private static final AntPathMatcher pathMatcher = new AntPathMatcher();

	/**
	 * Guava's memoize caches only a successful result. A failed JNDI lookup throws and is tried
	 * again on the next get.
	 */
	private static final Supplier<ToroBeanManager> TORO_BEAN_MANAGER_SUPPLIER = Suppliers.memoize(() -> {
		try {
			return (ToroBeanManager) ESBUtils.getJNDIObject("java:comp/env/esb/beanLookup");
		} catch (ToroException e) {
			throw new ToroRuntimeException(
					"Failed to fetch [" + ToroBeanManager.class.getCanonicalName() + "] from JNDI context", e);
		}
	});

	/**
	 * Gets object from JNDI
	 *
	 * @throws ToroException
	 *             if {@link NamingException} occur
	 */
	public static <T> T getJNDIObject(String path) throws ToroException {
		try {
			
			// A new InitialContext is made on every call; its environment comes from system
			// properties and jndi.properties.
			InitialContext initialContext = new InitialContext();
			return (T) initialContext.lookup(path);
			
		} catch (NamingException e) {
			throw new ToroException(e);
		}
	}

	public static void bindJNDIObject(String path, Object obj) throws ToroException {
		try {
			
			InitialContext initialContext = new InitialContext();
			initialContext.bind(path, obj);
		
		} catch (NamingException e) {
			throw new ToroException(e);
		}
	}

	public static void unbindJNDIObject(String path) throws ToroException {
		try {
			
			InitialContext initialContext = new InitialContext();
			initialContext.unbind(path);
			
		} catch (NamingException e) {
			throw new ToroException(e);
		}
	}

	@SuppressWarnings("unchecked")
	public static <T> T getESBObject(String beanId) throws ToroException {
		// Throws ToroRuntimeException if the bean manager cannot be fetched from JNDI.
		return TORO_BEAN_MANAGER_SUPPLIER.get().getBean(beanId);
	}

	/**
	 * t must not be null. Returns t itself when it has no cause.
	 */
	public static Throwable getRootCause(Throwable t) {
		Throwable rt = t;
		while(rt.getCause() != null) {
			rt = rt.getCause();
		}
		return rt;
	}

	/**
	 * Get {@link Collection} of deployed packages.
	 *
	 * @return {@code ESBPackage} collection
	 *
	 * @deprecated Private API
	 */
	@Deprecated
	@Beta
	public static Collection<ESBPackage> getPackages() {
		Optional<ApplicationContext> context = ApplicationContextHolder.context();
		if (context.isPresent()) {
			PackageManager packageManager = context.get().getBean(PackageManager.class);
			return packageManager.getPackages();
		}

		// With no application context available, this returns an empty set instead of failing.
		return Collections.emptySet();
	}

	/**
	 * Get {@link ESBPackage} with specified name.
	 *
	 * @param packageName Package name
	 * @return {@code Optional<ESBPackage>}
	 *
	 * @deprecated Private API.
	 */
	@Deprecated
	@Beta
	public static com.google.common.base.Optional<ESBPackage> getPackage(String packageName) {
		Optional<ApplicationContext> context = ApplicationContextHolder.context();
		@SuppressWarnings("deprecation")
		Supplier<ESBPackage> supplier = Suppliers.ofInstance(null);
		if (context.isPresent()) {
			PackageManager packageManager = context.get().getBean(PackageManager.class);
			supplier = new ESBPackageSupplier(packageManager, packageName);
		}

		return com.google.common.base.Optional.fromNullable(supplier.get());
	}

	/**
	 * Get current {@link ESBPackage} based on the request context.
	 * <p />
	 * This method is in beta, both semantics and signature of this method may
	 * change.
	 *
	 * @return Package on success, {@code Optional#absent} otherwise
	 *
	 * @deprecated Private API. Use {@link #getPackage(String)} instead
	 */
	@Deprecated
	@Beta
	public static com.google.common.base.Optional<ESBPackage> getPackage() {
		// Outside a request thread the attributes are null, and the result is absent.
		ServletRequestAttributes attr = (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();
		ESBPackage esbPackage = (attr != null) ? getPackage(attr.getRequest()) : null;

		return com.google.common.base.Optional.fromNullable(esbPackage);
	}

	/**
	 *
	 * @deprecated
	 */
	@Deprecated
	public static ESBPackage getPackage(HttpServletRequest request) {
		// The current attribute key is checked first, then the older "esbPackage" key.
		ESBPackage esbPackage = (ESBPackage) request.getAttribute(ESBHTTPConstants.ESB_PACKAGE);
		if (esbPackage == null) {
			esbPackage = (ESBPackage) request.getAttribute("esbPackage"); // backwards compatibility
		}

		return esbPackage;
	}

	/**
	 * Convenience method to extract a root domain from passed domain. For some
	 * domains creates subset using the last 2 items in the domain, e.g.
	 * "portal.example.com" -> ".example.com" but if it's just an IP address it will
	 * not change the input so the function is safe to use with both domain
	 * names and IPs. If there's only one element in the domain this method will
	 * just prefix it with a dot, e.g. "test" becomes ".test"
	 *
	 * @param orgDomain
	 *            Domain or IP to extract root domain from.
	 * @return Extract root domain that will allow cookies to be correctly
	 *         understood by the clients on sub domains.
	 */
	public static String extractRootDomain(String orgDomain) {
		// IP literals are returned unchanged.
		if (InetAddresses.isInetAddress(orgDomain)) {
			return orgDomain;
		}
		// For "portal.example.com" the last dot is at 14 and the one before it at 6, so
		// substring(7) gives ".example.com". For "test" both searches give -1, which yields
		// ".test".
		int lastIndex = orgDomain.lastIndexOf('.', orgDomain.lastIndexOf('.') - 1);
		return String.format("%s%s", ".", orgDomain.substring(lastIndex + 1));
	}

	/**
	 * @return
	 *   packages directory path
	 */
	@Deprecated
	public static String getPackagesHome() {
		// Only the packages.home branch ends with a file separator.
		if (System.getProperty("packages.home") == null) {
			return Paths.get(getHome(), "packages").toString();
		} else {
			return Paths.get(System.getProperty("packages.home")).toFile().getAbsolutePath() + File.separator;
		}
	}

	/**
	 * Provides packages home folder for the current installation.
	 * 
	 * @return file handler of packages home folder for the current installation.
	 * 
	 * @deprecated
	 */
	@Deprecated
	public static File getPackagesHomeFile() {
		return new File(getPackagesHome());
	}

	/**
	 * Extract the script related relative path from provided script absolute path
	 * @param filePath, the provided script absolute path
	 * @return the script related relative path or {@link Optional#empty()} if the provided path is not under a package
	 */
	public static Optional<Path> extractScriptRelativePath(Path filePath) {
		// The file must sit under <packages home>/<package>/code/.
		if (!pathMatcher.match(getPackagesHomeFile().toPath().toString()
				+ File.separatorChar + "*"+ File.separatorChar + "code"
				+ File.separatorChar + "**", filePath.toString())) {
			return Optional.empty();
		}
		Path relativePath = getPackagesHomeFile().toPath().relativize(filePath);
		try {
			// Drops the package name and "code" segments, so "p/code/x/Y" becomes "x/Y". The code
			// directory itself has only two segments, so subpath throws and the result is empty.
			Path namespacePath = relativePath.subpath(2, relativePath.getNameCount());
			return Optional.of(namespacePath);
		} catch (IllegalArgumentException e) {
			return Optional.empty();
		}
	}

	/**
	 * @return
	 *   product installation directory path (ends with OS / file separator)
	 */
	public static String getHome() {
		// Returns null when toroesb.home is unset. Otherwise the result ends with a separator, so
		// getHome(subdir) needs no leading slash.
		if (System.getProperty("toroesb.home") == null) {
			return null;
		} else {
			return Paths.get(System.getProperty("toroesb.home")).toFile().getAbsolutePath() + File.separator;
		}
	}

	/**
	 * TORO_HOME/subdir with proper "/" handling
	 *
	 * @param subdir sub-directory
	 */
	public static String getHome(String subdir) {
		return getHome() + subdir;
	}

	/**
	 * @return
	 *   file handler of product installation home folder
	 */
	public static File getHomeFile() {
		return new File(getHome());
	}

	/**
	 * File handler TORO_HOME/args sub-directory
	 *
	 * @param args Relative path;
	 */
	public static File getHomeFile(String args) {
		return new File(getHome(), args);
	}

	/**
	 * Path handler for TORO_HOME
	 *
	 * @return Path handler pointing to TORO_HOME
	 */
	public static Path getHomePath() {
		return Paths.get(getHome());
	}

	public static boolean isSaas() {
		// Only the value "true", in any letter case, counts; an unset or different value gives
		// false.
		return System.getenv("IS_SAAS") != null && System.getenv("IS_SAAS").equalsIgnoreCase("true");
	}

	/**
	 * Single place where we check if debug should be enabled
	 *
	 * @return Correct flag for enabling debug
	 */
	public static boolean debugEnabled() {
		// Reads a system property, not an environment variable. It is true only when the value is
		// "true" in any letter case.
		return Boolean.getBoolean("toro.integrate.debug");
	}
}
