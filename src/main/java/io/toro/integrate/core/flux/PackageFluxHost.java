/*
 * Connects the flux engine to packages. It finds the current package from the calling context and
 * loads a flux's text from the package's code directory. A state's service is run through
 * ServiceInvoker, which also checks the service group's permissions. Packages are looked up in
 * PackageManager on every call, and nothing is cached here.
 */
package io.toro.integrate.core.flux;

import io.toro.fluxengine.service.FluxHost;
import io.toro.integrate.GroovyMethods;
import io.toro.integrate.core.esbpackage.manager.PackageManager;
import io.toro.integrate.core.esbpackage.model.ESBPackage;
import io.toro.integrate.core.invoker.ServiceInvoker;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

/**
 * Runs fluxes in the packages: a flux is a package's {@code code/<path>.flux}, named by its dotted
 * path, and its states' services are the package's services.
 */
public class PackageFluxHost implements FluxHost {

    private final PackageManager packageManager;
    private final ServiceInvoker serviceInvoker;

    public PackageFluxHost(PackageManager packageManager, ServiceInvoker serviceInvoker) {
        this.packageManager = packageManager;
        this.serviceInvoker = serviceInvoker;
    }

    @Override
    public String currentPackage() {
        ESBPackage esbPackage = GroovyMethods.getPackage();
        // Null when GroovyMethods has no package for the current call.
        return esbPackage == null ? null : esbPackage.getName();
    }

    @Override
    public String readDefinition(String packageName, String fluxName) {
        ESBPackage esbPackage = packageManager.getPackage(packageName);
        if (esbPackage == null) {
            return null;
        }
        // Example: flux name orders.Sync resolves to orders/Sync.flux under the package's code
        // home.
        Path flux = esbPackage.getCodeHome().resolve(fluxName.replace('.', '/') + ".flux");
        try {
            // A missing file gives null, as a missing package does. A read failure is rethrown
            // unchecked because this method declares no checked exceptions.
            return Files.exists(flux) ? new String(Files.readAllBytes(flux), StandardCharsets.UTF_8) : null;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public Object invoke(String packageName, String service, Map<String, Object> input) throws Exception {
        return serviceInvoker.invokeService(packageManager.getPackage(packageName), service, input);
    }
}
