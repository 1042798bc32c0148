/*
 * Holds a set of package components, without duplicates, given only at construction, and returns
 * new sets so callers cannot change the stored one.
 */
package io.toro.integrate.core.esbpackage.model;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ArrayUtils;

public final class InitializationStatus {
  private final Set<PackageComponent> components = new HashSet<>();

  /**
   * A null or empty argument leaves the set empty.
   */
  public InitializationStatus(PackageComponent... components){
    if(ArrayUtils.isNotEmpty(components)){
      this.components.addAll(Arrays.asList(components));
    }
  }

  public Set<PackageComponent> getComponents() {
    return new HashSet<>(components);
  }

  /**
   * A null filter keeps every component; the result is a new set in either case.
   */
  public Set<PackageComponent> getComponents(Predicate<PackageComponent> filter){
    if(filter == null){
      filter = a -> true;
    }

    return new HashSet<>(components.stream().filter(filter).collect(Collectors.toList()));
  }

  public Optional<PackageComponent> getComponent(final PackageComponent.PackageComponentType type) {
    return components.stream().filter(component -> component.equals(type)).findFirst();
  }
}
