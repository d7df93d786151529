/*
 * Singleton ComponentFactory that builds the version describer from a component container. The
 * private constructor leaves instance as the only object.
 */
package lib.version;

import lib.components.ComponentContainer;
import lib.components.ComponentFactory;

/**
 * Factory that creates the {@link VersionRegistry} component.
 */
public final class VersionRegistrar implements ComponentFactory {
    public static final VersionRegistrar instance = new VersionRegistrar();

    private VersionRegistrar() {
    }

    @Override
    public final Object create(ComponentContainer container) {

        return VersionRegistry.createComponent(container);
    }
}
