/*
 * Builds a space-separated string of the form "name/version name/version". createComponent joins
 * the container's entries once into versions and attaches a process-wide VersionStore that is
 * created on first use. describe returns versions alone, or versions followed by the entries
 * currently in the store's registeredVersions, locking that set while taking a view of it.
 */
package lib.version;

import lib.components.ComponentContainer;

import java.util.Collections;
import java.util.Iterator;
import java.util.Set;

/**
 * {@link VersionDescriber} implementation which collects registered {@link VersionEntry}
 * values and joins them into a single string.
 */
public class VersionRegistry implements VersionDescriber {
  public final String versions;
  public final VersionStore registry;

  @Override
  public String describe() {
    Set<VersionEntry> registeredLibraries;
    synchronized (registry.registeredVersions) {
      // An unmodifiable view still shows later changes to the underlying set, and the lock covers
      // only creating the view.
      registeredLibraries = Collections.unmodifiableSet(registry.registeredVersions);
    }
    // With no store entries, the base string is returned without a trailing space.
    if (registeredLibraries.isEmpty()){
      return versions;
    }
    // With versions "a/1" and a store holding b/2, the result is "a/1 b/2".
    StringBuilder allVersions = new StringBuilder(versions).append(' ');
    Set<VersionEntry> currentLibraries;
    synchronized (registry.registeredVersions) {
      currentLibraries = Collections.unmodifiableSet(registry.registeredVersions);
    }
    allVersions.append(joinVersions(currentLibraries));
    return allVersions.toString();
  }
    /**
     * Creates an instance of VersionRegistry and initializes it with all available Version
     * entries.
     *
     * @param container container to obtain Set<VersionEntry> values
     */
  public static VersionDescriber createComponent(ComponentContainer container) {
    Set<VersionEntry> rawVersions = container.setOf(VersionEntry.class);
    // lazily create the shared store (double-checked locking)
    VersionStore store = VersionStore.instance;
    if (store == null) {
      synchronized (VersionStore.class) {
        store = VersionStore.instance;
        // The second read under the lock keeps two threads that both saw null from each creating a
        // store.
        if (store == null) {
          store = new VersionStore();
          VersionStore.instance = store;
        }
      }
    }
    return new VersionRegistry(rawVersions, store);
  }
  public VersionRegistry(Set<VersionEntry> availableVersions, VersionStore registry) {
    this.versions = joinVersions(availableVersions);
    this.registry = registry;
  }

  public static String joinVersions(Set<VersionEntry> libraryVersions) {
    StringBuilder builder = new StringBuilder();
    for (Iterator<VersionEntry> iterator = libraryVersions.iterator(); iterator.hasNext(); ) {
      // Each entry must be a LibraryVersion, or this cast throws ClassCastException.
      LibraryVersion version = (LibraryVersion) iterator.next();
      builder.append(version.libraryName)
          .append('/')
          .append(version.version);
      // The space goes only between entries, so an empty set gives "" and no trailing space.
      if (iterator.hasNext()) {
        builder.append(' ');
      }
    }
    return builder.toString();
  }


}
