package galnofen.android.impl.module;

import java.util.concurrent.ConcurrentHashMap;

import galnofen.android.impl.GalnofenInternal;
import galnofen.android.impl.util.Logger;

/**
 * Boots the modules, once each, and keeps them by class.
 */
public class ModuleManager {

    private static final Logger LOGGER = new Logger(ModuleManager.class);

    private final ConcurrentHashMap<Class<?>, BaseModule> modules = new ConcurrentHashMap<Class<?>, BaseModule>();

    /**
     * Creates and boots the module, unless it is loaded already.
     */
    public synchronized void loadModule(Class<? extends BaseModule> type, GalnofenInternal galnofen) {
        if (hasModule(type)) {
            return;
        }
        try {
            BaseModule module = type.newInstance();
            modules.put(type, module);
            module.boot(galnofen);
            LOGGER.d("module loaded: %s", type.getSimpleName());
        } catch (Exception e) {
            modules.remove(type);
            LOGGER.e("Cannot load module " + type.getName(), e);
        }
    }

    public boolean hasModule(Class<?> type) {
        return modules.containsKey(type);
    }

    /**
     * @return the module, or null when it is not loaded
     */
    @SuppressWarnings("unchecked")
    public <T extends BaseModule> T getModule(Class<T> type) {
        return (T) modules.get(type);
    }
}
