/*
 * Exercises the package methods of IntegrateMethods against one server started on an empty home.
 * It adds, saves, starts, stops, enables and deletes a package, and checks that invalid or
 * conflicting operations are rejected. It also imports a zip of two dependent packages and saves a
 * package model that was built from scratch. The home path and the server are static, set once
 * before all tests and shared by them, so each test uses its own package names.
 */
package io.toro.integrate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.toro.gloop.object.property.GloopModel;
import io.toro.integrate.core.esbpackage.model.ESBPackage;
import io.toro.integrate.core.exception.esbpackage.PackageAlreadyExistException;
import io.toro.integrate.core.exception.esbpackage.PackageNameException;
import io.toro.integrate.core.exception.esbpackage.PackageNotFoundException;
import io.toro.integrate.core.exception.esbpackage.UnmodifiableSystemPackageException;
import io.toro.integrate.core.ipackage.Package;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class IntegrateMethodsTest {

    private static Path home;
    private static ESBServer server;

    @BeforeAll
    static void start() throws Exception {
        home = TestServer.emptyHome();
        server = TestServer.start();
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    @SuppressWarnings("unchecked")
    private static List<String> names(GloopModel output, String array) {
        // Reads the array model with the given name from an output model and maps each element's
        // ESBPackage value to its name.
        return ((List<GloopModel>) ((GloopModel) output.get(array)).getValue()).stream()
                .map(model -> model.getValue(ESBPackage.class).getName()).collect(Collectors.toList());
    }

    /**
     * Counts the entries in the JVM temp directory whose names start with package-import, to show
     * that a failed import leaves no staging folder behind. The try block closes the directory
     * stream.
     */
    private static long stagingFolders() throws Exception {
        try (Stream<Path> files = Files.list(Paths.get(System.getProperty("java.io.tmpdir")))) {
            return files.filter(folder -> folder.getFileName().toString().startsWith("package-import")).count();
        }
    }

    @Test
    void packagesAreAddedSavedStartedStoppedAndDeleted() throws Exception {
        // The integratePackage entry wraps the ESBPackage that the server manages, so later status
        // checks on this same object see the effects of start, disable and enable.
        ESBPackage added = ((GloopModel) IntegrateMethods.addPackage("orders", "orders-id", "3.1").get("integratePackage"))
                .getValue(ESBPackage.class);
        assertEquals("orders-id", added.getId());
        assertEquals("3.1", added.getVersion());
        assertTrue(added.getDependsOnPackages().isEmpty());
        assertTrue(Files.isDirectory(home.resolve("packages/orders/code")));
        assertTrue(IntegrateMethods.getPackageXml("orders").contains("version=\"3.1\""));
        assertTrue(names(IntegrateMethods.getPackages(), "integratePackages").containsAll(List.of("core", "orders")));

        GloopModel model = (GloopModel) IntegrateMethods.getPackage("orders").get("integratePackage");
        // The copy constructor gives a separate ESBPackage to change, so the new version reaches
        // disk only through savePackage writing package.xml.
        ESBPackage changed = new ESBPackage(model.getValue(ESBPackage.class));
        changed.setVersion("3.2");
        model.setValue(changed);
        IntegrateMethods.savePackage(model);
        assertTrue(new String(Files.readAllBytes(home.resolve("packages/orders/conf/package.xml"))).contains("version=\"3.2\""));

        IntegrateMethods.startPackage("orders");
        assertEquals(Package.Status.STARTED, added.getStatus());
        // Disabling also stops the package; enablePackage with false as its second argument
        // enables it again.
        IntegrateMethods.disablePackage("orders");
        assertEquals(Package.Status.STOPPED, added.getStatus());
        assertFalse(added.isEnabled());
        IntegrateMethods.enablePackage("orders", false);
        assertTrue(added.isEnabled());

        IntegrateMethods.deletePackage("orders");
        // After deletion the package folder is gone and getPackageXml returns null rather than
        // throwing.
        assertFalse(Files.exists(home.resolve("packages/orders")));
        assertNull(IntegrateMethods.getPackageXml("orders"));
    }

    @Test
    void packageRulesAreEnforced() throws Exception {
        // A name with a space is rejected, a repeated name counts as already existing, core cannot
        // be deleted, and starting an unknown package throws not found.
        assertThrows(PackageNameException.class, () -> IntegrateMethods.addPackage("bad name", null, null));
        IntegrateMethods.addPackage("twice", null, null);
        assertThrows(PackageAlreadyExistException.class, () -> IntegrateMethods.addPackage("twice", null, null));
        assertThrows(UnmodifiableSystemPackageException.class, () -> IntegrateMethods.deletePackage("core"));
        assertThrows(PackageNotFoundException.class, () -> IntegrateMethods.startPackage("missing"));
    }

    @Test
    void importedPackagesStartAfterTheirParents() throws Exception {
        // Builds an in-memory zip with two top-level package folders, app depending on base, each
        // holding only conf/package.xml.
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("base/conf/package.xml"));
            out.write("<esb-package id=\"base\"/>".getBytes(StandardCharsets.UTF_8));
            out.putNextEntry(new ZipEntry("app/conf/package.xml"));
            out.write(("<esb-package id=\"app\"><depends-on-packages><package-name>base</package-name>"
                    + "</depends-on-packages></esb-package>").getBytes(StandardCharsets.UTF_8));
        }

        // Importing with true starts both packages, so app, which depends on base, is STARTED
        // after the import.
        GloopModel imported = IntegrateMethods.importPackage(new ByteArrayInputStream(zip.toByteArray()), true);
        assertTrue(names(imported, "integratePackages").containsAll(List.of("app", "base")));
        assertEquals(Package.Status.STARTED, TestServer.getPackage("app").getStatus());
        assertEquals(List.of("base"), names(IntegrateMethods.getParentPackages("app"), "integratePackages"));
        assertEquals(List.of("app"), names(IntegrateMethods.getChildPackages("base"), "integratePackages"));

        // Stopping the parent also stops the dependent app.
        IntegrateMethods.stopPackage("base");
        assertEquals(Package.Status.STOPPED, TestServer.getPackage("app").getStatus());
        // Importing the same zip again fails because both packages exist, and the staging folder
        // count must be the same before and after.
        long staged = stagingFolders();
        assertThrows(PackageAlreadyExistException.class,
                () -> IntegrateMethods.importPackage(new ByteArrayInputStream(zip.toByteArray()), false));
        assertEquals(staged, stagingFolders());
    }

    @Test
    void aNewPackageIsSavedWithTheContextPathOfItsName() throws Exception {
        // An ESBPackage that was never added; saving it creates the package with a context path of
        // a slash followed by its name.
        GloopModel model = new GloopModel("integratePackage");
        ESBPackage fresh = new ESBPackage();
        fresh.setName("fresh");
        fresh.setId("fresh-id");
        fresh.setVersion("1.0");
        model.setValue(fresh);
        IntegrateMethods.savePackage(model);
        assertEquals("/fresh", TestServer.getPackage("fresh").getContextPath());
        assertTrue(IntegrateMethods.getPackageXml("fresh").contains("id=\"fresh-id\""));
        // The copy constructor carries readOnly over to the copy.
        fresh.setReadOnly(true);
        assertTrue(new ESBPackage(fresh).isReadOnly());
    }
}
