package galnofen.android.impl.module;

import galnofen.android.impl.GalnofenInternal;

/**
 * A part of the SDK that {@link ModuleManager} boots once.
 */
public interface Module {

    void boot(GalnofenInternal galnofen);
}
