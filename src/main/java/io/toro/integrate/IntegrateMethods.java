/*
 * Exposes package and endpoint administration to scripts as static methods that delegate to a
 * PackageManager and to per-package EndpointService instances. The Spring-wired constructor stores
 * its collaborators in static fields; it must run before any static method is used, and a later
 * construction replaces them for every caller. Methods that return packages convert each
 * ESBPackage with the injected function, wrap it with toModel, and place the result in an output
 * model freshly parsed from a Gloop document constant. Endpoint methods look up the package by
 * name, get its endpoint service and pass the endpoint or its name on; enabling and disabling
 * rebuild the endpoint with the flag changed and save it.
 */
package io.toro.integrate;

import io.toro.gloop.annotation.GloopComment;
import io.toro.gloop.annotation.GloopObjectParameter;
import io.toro.gloop.annotation.GloopParameter;
import io.toro.gloop.object.builder.GloopModelBuilder;
import io.toro.gloop.object.property.GloopModel;
import io.toro.gloop.object.property.GloopObject;
import io.toro.integrate.core.endpoint.Endpoint;
import io.toro.integrate.core.endpoint.EndpointImpl;
import io.toro.integrate.core.esbpackage.manager.PackageManager;
import io.toro.integrate.core.esbpackage.model.ESBPackage;
import io.toro.integrate.core.exception.ToroRuntimeException;
import io.toro.integrate.core.exception.esbpackage.IntegratePackageException;
import io.toro.integrate.core.ipackage.Package;
import io.toro.integrate.endpoint.EndpointService;
import io.toro.integrate.endpoint.EndpointServiceProvider;

import java.io.File;
import java.io.InputStream;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;

import static java.util.Objects.isNull;

public class IntegrateMethods {
    /**
     * Shared collaborators written only by the constructor; each static method reads them on every
     * call.
     */
    private static PackageManager packageManager;
    private static EndpointServiceProvider endpointServiceProvider;
    private static MessageSource messageSource;
    private static Function<ESBPackage, Package> packageFunction;

    /**
     * The outer names "integratePackage" and "integratePackages" are the keys the methods use to
     * reach or replace the inner model, so they must match the strings passed to get and put.
     */
    private static final String ESB_PACKAGE = "integratePackage{\n  integratePackage#io.toro.integrate.package.Package{\n  }\n}";

    private static final String ESB_PACKAGES = "integratePackages{\n  integratePackages#io.toro.integrate.package.Package[]{\n  }\n}";

    private static final String ENDPOINT = "endpoint{\n  endpoint#io.toro.integrate.package.Endpoint{\n  }\n}";

    /**
     * Spring calls this when it creates the bean. Because the collaborators go into static fields,
     * the static script methods work only after this constructor has run.
     */
    @Autowired
    public IntegrateMethods(PackageManager packageManager,
                            EndpointServiceProvider endpointServiceProvider,
                            MessageSource messageSource,
                            Function<ESBPackage, Package> packageToPackage) {
        IntegrateMethods.packageManager = packageManager;
        IntegrateMethods.endpointServiceProvider = endpointServiceProvider;
        IntegrateMethods.messageSource = messageSource;
        IntegrateMethods.packageFunction = packageToPackage;
    }

    /**
     * Builds a new model referencing the package type and stores the converted Package object as
     * its value; it does not map the package's fields into child properties.
     */
    private static GloopModel toModel(Package esbPackage) {
        GloopModel model = GloopModelBuilder.New("integratePackage")
                .reference("io.toro.integrate.package.Package")
                .build();
        model.setValue(esbPackage);
        return model;
    }

    @GloopComment("Returns all the packages currently installed on this instance of Integrate")
    @GloopObjectParameter(ESB_PACKAGES)
    public static GloopModel getPackages() {
        GloopModel outputModel = (GloopModel)GloopObject.fromGloopDoc(ESB_PACKAGES);
        GloopModel packages = (GloopModel)outputModel.get("integratePackages");
        // Pipeline shared by every list-returning method: ESBPackage goes through the injected
        // function, then toModel, then into the inner "integratePackages" model's value.
        List<GloopModel> results = packageManager.getPackages()
                .stream()
                .map(packageFunction)
                .map(IntegrateMethods::toModel)
                .collect(Collectors.toList());

        packages.setValue(results);
        return outputModel;
    }

    @GloopComment("Returns the package with the given name, if it exists")
    @GloopObjectParameter(ESB_PACKAGE)
    public static GloopModel getPackage(@GloopParameter(allowNull = false) String packageName) {
        GloopModel outputModel = (GloopModel)GloopObject.fromGloopDoc(ESB_PACKAGE);
        // Unlike the list methods, this replaces the inner "integratePackage" entry with a new
        // model instead of setting a value on the parsed one.
        outputModel.put("integratePackage", toModel(packageFunction.apply(packageManager.getPackage(packageName))));
        return outputModel;
    }

    @GloopComment("Saves the package")
    public static void savePackage(@GloopObjectParameter("integratePackage#io.toro.integrate.package.Package::false{\n}")
                                   GloopModel integratePackage) throws IntegratePackageException {
        // The model's value is read directly as an ESBPackage, so the input must carry that type;
        // its name is the key for both the existence check and registration.
        ESBPackage esbPackage = integratePackage.getValue(ESBPackage.class);
        ESBPackage existingEsbPackage = packageManager.getPackage(esbPackage.getName());
        if(isNull(existingEsbPackage)) {
            packageManager.addPackage(esbPackage.getName(), esbPackage.getId(), esbPackage.getVersion());
        }
        packageManager.savePackage(esbPackage);
    }

    @GloopComment("Starts the package with the given name")
    public static void startPackage(String packageName) throws IntegratePackageException {
        packageManager.startPackage(packageName);
    }

    @GloopComment("Stops the package with the given name")
    public static void stopPackage(String packageName) throws IntegratePackageException {
        packageManager.stopPackage(packageName);
    }

    @GloopComment("Signals to Integrate to compile scripts in this package, and reset any classloaders associated with the package")
    public static void compilePackage(@GloopParameter(allowNull = false) String packageName) throws IntegratePackageException {
        packageManager.compilePackage(packageName);
    }

    @GloopComment("Deletes the package with the given name")
    @Deprecated
    public static void deletePackage(@GloopParameter(allowNull = false) String packageName) throws IntegratePackageException {
        packageManager.deletePackage(packageName);
    }

    @GloopComment("Gets the child packages of the package with the given name")
    @GloopObjectParameter(ESB_PACKAGES)
    public static GloopModel getChildPackages(@GloopParameter(allowNull = false) String packageName) throws IntegratePackageException {
        GloopModel outputModel = (GloopModel)GloopObject.fromGloopDoc(ESB_PACKAGES);
        GloopModel packages = (GloopModel)outputModel.get("integratePackages");
        List<GloopModel> results = packageManager.getChildPackages(packageName)
                .stream()
                .map(packageFunction)
                .map(IntegrateMethods::toModel)
                .collect(Collectors.toList());

        packages.setValue(results);
        return outputModel;
    }

    @GloopComment("Gets the xml as a string of the package with the given name")
    public static String getPackageXml(@GloopParameter(allowNull = false) String packageName) {
        return packageManager.getPackageXml(packageName);
    }

    @GloopComment("Gets the parent packages of the package with the given name")
    @GloopObjectParameter(ESB_PACKAGES)
    public static GloopModel getParentPackages(@GloopParameter(allowNull = false) String packageName) throws IntegratePackageException {
        GloopModel outputModel = (GloopModel)GloopObject.fromGloopDoc(ESB_PACKAGES);
        GloopModel packages = (GloopModel)outputModel.get("integratePackages");

        List<GloopModel> results = packageManager.getParentPackages(packageName)
                .stream()
                .map(packageFunction)
                .map(IntegrateMethods::toModel)
                .collect(Collectors.toList());

        packages.setValue(results);
        return outputModel;
    }

    @GloopComment("Imports the package that the file points to")
    @GloopObjectParameter(ESB_PACKAGES)
    public static GloopModel importPackage(@GloopParameter(allowNull = false) File file,
                                           @GloopParameter(allowNull = false, defaultValue = "true")
                                                   boolean startOnCreate) throws IntegratePackageException {

        GloopModel outputModel = (GloopModel)GloopObject.fromGloopDoc(ESB_PACKAGES);
        GloopModel packages = (GloopModel)outputModel.get("integratePackages");

        List<GloopModel> results = packageManager.importPackage(file, startOnCreate)
                .stream()
                .map(packageFunction)
                .map(IntegrateMethods::toModel)
                .collect(Collectors.toList());

        packages.setValue(results);
        return outputModel;
    }

    @GloopComment("Imports the package that the input stream is pointing to")
    @GloopObjectParameter(ESB_PACKAGES)
    public static GloopModel importPackage(@GloopParameter(allowNull = false) InputStream inputStream,
                                           @GloopParameter(allowNull = false, defaultValue = "true")
                                                   boolean startOnCreate) throws IntegratePackageException {

        GloopModel outputModel = (GloopModel)GloopObject.fromGloopDoc(ESB_PACKAGES);
        GloopModel packages = (GloopModel)outputModel.get("integratePackages");

        List<GloopModel> results = packageManager.importPackage(inputStream, startOnCreate)
                .stream()
                .map(packageFunction)
                .map(IntegrateMethods::toModel)
                .collect(Collectors.toList());

        packages.setValue(results);
        return outputModel;
    }

    @GloopComment("Validates the endpoint, throwing an exception if the endpoint is invalid. If valid, true is returned")
    public static boolean validateEndpoint(@GloopParameter(allowNull = false) String packageName,
                                           @GloopObjectParameter("endpoint#io.toro.integrate.package.Endpoint::false{\n}")
                                                   GloopModel endpoint) {

        // The model's value is read directly as an Endpoint. The service is chosen by the named
        // package, so an endpoint is validated against its package's service.
        Endpoint ep = endpoint.getValue(Endpoint.class);
        EndpointService service = endpointServiceProvider.getEndpointService(packageManager.getPackage(packageName));
        service.validateEndpoint(ep);
        return true;
    }

    @GloopComment("Saves the endpoint to the package with the given name")
    public static void saveEndpoint(@GloopParameter(allowNull = false) String packageName,
                                           @GloopObjectParameter("endpoint#io.toro.integrate.package.Endpoint::false{\n}")
                                                    GloopModel endpoint) {

        Endpoint ep = endpoint.getValue(Endpoint.class);
        EndpointService service = endpointServiceProvider.getEndpointService(packageManager.getPackage(packageName));
        service.saveEndpoint(ep);
    }

    @GloopComment("Starts the endpoint")
    public static void startEndpoint(@GloopParameter(allowNull = false) String packageName,
                                     @GloopParameter(allowNull = false) String endpointName) {
        EndpointService service = endpointServiceProvider.getEndpointService(packageManager.getPackage(packageName));
        service.startEndpoint(endpointName);
    }

    @GloopComment("Enables the endpoint")
    public static void enableEndpoint(@GloopParameter(allowNull = false) String packageName,
                                      @GloopParameter(allowNull = false) String endpointName) {
        EndpointService service = endpointServiceProvider.getEndpointService(packageManager.getPackage(packageName));
        Endpoint found = service.getEndpoint(endpointName)
                .orElseThrow(() -> new ToroRuntimeException("No such endpoint named '" + endpointName +
                        "' found under package '" + packageName + "'"));
        // Builds from the found endpoint with enabled set to true and saves it. This only changes
        // the stored flag; starting is left to startEndpoint.
        service.saveEndpoint(EndpointImpl.builder(found).enabled(true).build());
    }

    @GloopComment("Disables the endpoint")
    public static void disableEndpoint(@GloopParameter(allowNull = false) String packageName,
                                      @GloopParameter(allowNull = false) String endpointName) {
        EndpointService service = endpointServiceProvider.getEndpointService(packageManager.getPackage(packageName));
        Endpoint found = service.getEndpoint(endpointName)
                .orElseThrow(() -> new ToroRuntimeException("No such endpoint named '" + endpointName +
                        "' found under package '" + packageName + "'"));
        service.saveEndpoint(EndpointImpl.builder(found).enabled(false).build());
    }

    @GloopComment("Stops the endpoint")
    public static void stopEndpoint(@GloopParameter(allowNull = false) String packageName,
                                    @GloopParameter(allowNull = false) String endpointName) {
        EndpointService service = endpointServiceProvider.getEndpointService(packageManager.getPackage(packageName));
        service.stopEndpoint(endpointName);
    }

    @GloopComment("Deletes the endpoint")
    public static void deleteEndpoint(@GloopParameter(allowNull = false) String packageName,
                                      @GloopParameter(allowNull = false) String endpointName) {
        EndpointService service = endpointServiceProvider.getEndpointService(packageManager.getPackage(packageName));
        service.deleteEndpoint(endpointName);
    }

    @GloopComment("Returns the package with the given name, if it exists")
    @GloopObjectParameter(ESB_PACKAGE)
    @Deprecated
    public static GloopModel addPackage(@GloopParameter(allowNull = false) String packageName,
                                        @GloopParameter(allowNull = false) String id,
                                        @GloopParameter(allowNull = false) String version) throws IntegratePackageException {
        GloopModel outputModel = (GloopModel)GloopObject.fromGloopDoc(ESB_PACKAGE);
        outputModel.put("integratePackage", toModel(packageFunction.apply(packageManager.addPackage(packageName, id, version))));
        return outputModel;
    }

    @GloopComment("Enables the package with the given name")
    @Deprecated
    public static void enablePackage(@GloopParameter(allowNull = false) String packageName,
                                        @GloopParameter(allowNull = false) boolean startOnEnabled) throws IntegratePackageException {
        packageManager.enablePackage(packageName, startOnEnabled);
    }

    @GloopComment("Disables the package with the given name")
    @Deprecated
    public static void disablePackage(@GloopParameter(allowNull = false) String packageName) throws IntegratePackageException {
        packageManager.disablePackage(packageName);
    }
}
