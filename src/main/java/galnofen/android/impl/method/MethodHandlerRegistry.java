/*
 * Keeps handlers in a concurrent map keyed by method name, so registration and lookup can happen
 * on different threads. Registering a handler under a name already in use replaces the earlier
 * handler.
 */
package galnofen.android.impl.method;

import java.util.concurrent.ConcurrentHashMap;

import galnofen.android.impl.util.Logger;

/**
 * The method handlers by method name.
 */
public class MethodHandlerRegistry {

    private static final Logger LOGGER = new Logger(MethodHandlerRegistry.class);

    private final ConcurrentHashMap<String, MethodHandler> handlers = new ConcurrentHashMap<String, MethodHandler>();

    public void registerMethodHandler(MethodHandler methodHandler) {
        handlers.put(methodHandler.getMethod(), methodHandler);
        LOGGER.d("Method Handler %s registered.", methodHandler.getMethod());
    }

    /**
     * @return the handler of the method, or null
     */
    public MethodHandler getMethodHandler(String method) {
        // The null check is needed because ConcurrentHashMap.get throws NullPointerException for a
        // null key.
        return method != null ? handlers.get(method) : null;
    }
}
