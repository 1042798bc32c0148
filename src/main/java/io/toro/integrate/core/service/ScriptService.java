package io.toro.integrate.core.service;

import io.toro.integrate.core.esbpackage.model.ESBPackage;

import java.nio.file.Path;

/**
 * A specialized form of {@link InvokeableService} that gets its implementation from a
 * script source file
 */
public abstract class ScriptService extends InvokeableService {

    /**
     * Copied from the builder as is. Nothing here checks it for null.
     */
    private Path sourceFile;

    protected ScriptService(final Builder<?> builder) {
        super(builder);
        this.sourceFile = builder.sourceFile;
    }

    /**
     * Gets where the source code for the service would be present
     */
    public final Path getSourceFile() {
        return sourceFile;
    }

    /**
     * The builder is typed on itself, so advance() returns the concrete subclass builder for
     * chaining.
     */
    protected static abstract class Builder<T extends Builder<T>> extends Service.Builder<T>{

        private final Path sourceFile;

        @Deprecated
        protected Builder(final Path sourceFile, final ESBPackage esbPackage, final ServiceMeta serviceMeta) {
            super(esbPackage, serviceMeta);
            this.sourceFile = sourceFile;
        }

    }

}
