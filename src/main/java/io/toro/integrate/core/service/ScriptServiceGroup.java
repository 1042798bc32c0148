package io.toro.integrate.core.service;

import com.google.common.base.Preconditions;

import io.toro.integrate.core.esbpackage.model.ESBPackage;
import io.toro.integrate.core.util.ServiceGroupUtils;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * A specialized {@link ServiceGroup} that gets its implementation from a single
 * script file. The file is assumed to exist at location
 * package_code_home/qualified_name_as_path.extension
 */
public abstract class ScriptServiceGroup extends ServiceGroup {

    protected final Path sourcePath;

    /**
     * Constructs a new script service group
     */
    ScriptServiceGroup(io.toro.integrate.core.invocation.ServiceGroup.Type type,
                       String scriptFileExtension, String groupName, ESBPackage esbPackage) {
        super(type, groupName, esbPackage);
        // Dots in the group name become directory separators. For example, "a.b.Script" with
        // extension "groovy" resolves to the code home plus "a/b/Script.groovy".
        this.sourcePath = getEsbPackage().getCodeHome().resolve(groupName.replace('.',
                File.separatorChar) + "." + scriptFileExtension);

        // Only non-core packages must have the source file on disk. Core packages skip the
        // existence check.
        if (!esbPackage.isCorePackage()) {
            Preconditions.checkArgument(Files.exists(sourcePath), "Source file does not exist in [" + sourcePath
                    .toString() + "]");
        }
    }

    @Override
    public final Path getSecurityFilePath() {
        // The security file location is derived from the script path, not stored separately.
        return ServiceGroupUtils.resolveSecurityFile(sourcePath);
    }

    public final Path getSourcePath() {
        return sourcePath;
    }

}
