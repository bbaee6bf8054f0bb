package galnofen.android.impl.module;

import galnofen.android.impl.GalnofenInternal;
import galnofen.android.impl.GalnofenServices;

/**
 * Base of the modules: {@link #boot(GalnofenInternal)} keeps the services, and
 * subclasses register their handlers and callbacks after calling it.
 */
public abstract class BaseModule implements Module {

    protected GalnofenServices services;

    @Override
    public void boot(GalnofenInternal galnofen) {
        this.services = galnofen.getGalnofenServices();
    }
}
