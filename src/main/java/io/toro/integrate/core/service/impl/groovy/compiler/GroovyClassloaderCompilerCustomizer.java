/*
 * Runs at class generation for each class compiled from a file. call first checks whether a class
 * of the same name already loads through the thread context class loader. If it does, call picks a
 * directory of Groovy sources to compare against. generateAST parses each file there and adds a
 * ClassConflictException to the current source's error collector when any file declares a class
 * with the same fully qualified name. A class that cannot be found, or whose location cannot be
 * turned into a path, is skipped silently. Parse and IO errors in a scanned file are printed and
 * that file is skipped, so one bad file does not stop the check.
 */
package io.toro.integrate.core.service.impl.groovy.compiler;

import com.google.common.base.Strings;

import io.toro.integrate.core.service.impl.groovy.compiler.exception.ClassConflictException;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.net.URISyntaxException;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.codehaus.groovy.ast.ClassNode;
import org.codehaus.groovy.ast.ModuleNode;
import org.codehaus.groovy.classgen.GeneratorContext;
import org.codehaus.groovy.control.CompilationFailedException;
import org.codehaus.groovy.control.CompilePhase;
import org.codehaus.groovy.control.ParserPlugin;
import org.codehaus.groovy.control.SourceUnit;
import org.codehaus.groovy.control.customizers.CompilationCustomizer;
import org.codehaus.groovy.control.io.FileReaderSource;
import org.codehaus.groovy.syntax.ParserException;
import org.codehaus.groovy.syntax.Reduction;

/**
 * Reports a compilation error when a class being compiled has the same name as a class already defined
 * in another Groovy source file of the same package.
 */
public class GroovyClassloaderCompilerCustomizer extends CompilationCustomizer {
    public GroovyClassloaderCompilerCustomizer() {
        super(CompilePhase.CLASS_GENERATION);
    }

    @SuppressWarnings("unchecked")
    private void generateAST(File[] files, SourceUnit source, ClassNode classNode) {
        for (File file : files) {
            SourceUnit sourceUnit = new SourceUnit(file, source.getConfiguration(), source.getClassLoader(),
                    null);
            ParserPlugin plugin = sourceUnit.getConfiguration().getPluginFactory().createParserPlugin();
            try {
                // try-with-resources closes each file's reader before the next file is opened.
                try (Reader reader = sourceUnit.getSource().getReader()) {
                    Reduction cst = plugin.parseCST(sourceUnit, reader);
                    ModuleNode ast = plugin.buildAST(sourceUnit, sourceUnit.getClassLoader(), cst);
                    // Names are fully qualified, so com.x.Foo conflicts only with com.x.Foo and
                    // not with another package's Foo.
                    if (ast.getClasses().stream().map(ClassNode::getName)
                            .anyMatch(name -> name.equals(classNode.getName()))) {
                        source.getErrorCollector().addException(
                                new ClassConflictException(
                                        String.format("Class [%s] already exist in [%s]", classNode.getName(),
                                                file.getAbsolutePath())),
                                source);
                    }
                }
            } catch (ParserException | IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void call(SourceUnit source, GeneratorContext context, ClassNode classNode)
            throws CompilationFailedException {
        // Sources read from strings or URLs are not file-backed and skip the check.
        if (source.getSource() instanceof FileReaderSource) {
            try {
                //check class is defined in the class loader, if yes
                final Class<?> clazz = Class.forName(classNode.getName(), false,
                        Thread.currentThread().getContextClassLoader());
                if (clazz != null) {
                    // The output directory of this compilation is compared below with the place
                    // the loaded class came from.
                    Path sourceLocation = context.getCompileUnit().getConfig().getTargetDirectory().toPath();
                    // The code source URL becomes a normalized path; a malformed URI ends in the
                    // empty catch below.
                    Path detectedClassLocation = Paths
                            .get(clazz.getProtectionDomain().getCodeSource().getLocation()
                                    .toURI())
                            .normalize();
                    File[] files = new File[] {};
                    // For a class loaded from elsewhere, a src tree beside that location is
                    // searched. For example, /app/classes and com.acme.Foo give
                    // /app/src/com/acme/Foo, whose parent /app/src/com/acme is listed.
                    if (!detectedClassLocation.equals(sourceLocation)) {
                        //classes are outside the source target location.
                        String nodeName = Strings.nullToEmpty(classNode.getName());
                        String sibling = "src" + File.separator + nodeName.replace(".", File.separator);
                        File sourceDirectory = detectedClassLocation.resolveSibling(sibling).getParent().toFile();
                        // The filter matches any name ending in "groovy", not only the ".groovy"
                        // extension.
                        files = sourceDirectory.listFiles(file -> file.getName().endsWith("groovy"));
                    } else {
                        // Otherwise the compiled file's own directory is listed, leaving out the
                        // file itself so its own class is not reported as a conflict.
                        files = new File(source.getName()).getParentFile().listFiles(file -> !file.toPath().equals(
                                Paths.get(source.getName())) && file.getName().endsWith("groovy"));
                    }
                    // listFiles returns null when the directory is missing or unreadable, and the
                    // scan is then skipped.
                    if (files != null) {
                        generateAST(files, source, classNode);
                    }
                }
            } catch (ClassNotFoundException | NoClassDefFoundError | URISyntaxException e) {}
        }
    }
}
