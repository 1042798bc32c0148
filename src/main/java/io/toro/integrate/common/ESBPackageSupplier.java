package io.toro.integrate.common;

import com.google.common.base.Supplier;

import io.toro.integrate.core.esbpackage.manager.PackageManager;
import io.toro.integrate.core.esbpackage.model.ESBPackage;

/**
 * Supplies the package of the given name from the package manager, or null when there is none.
 */
public class ESBPackageSupplier implements Supplier<ESBPackage> {

    private final PackageManager packageManager;
    private final String packageName;

    public ESBPackageSupplier(PackageManager packageManager, String packageName) {
        this.packageManager = packageManager;
        this.packageName = packageName;
    }

    @Override
    public ESBPackage get() {
        return packageManager.getPackage(packageName);
    }
}
