/*
 * Maps API method names to their handlers in a concurrent map; method names prefixed ext_ bypass
 * the map and get a fresh custom handler on each lookup.
 */
package galnofen.android.impl.api;

import java.util.concurrent.ConcurrentHashMap;

import galnofen.android.impl.ApiException;
import galnofen.android.impl.ExceptionManager;
import galnofen.android.impl.GalnofenInternal;
import galnofen.android.impl.api.handlers.CustomApiHandler;
import galnofen.android.impl.util.Logger;

public class ApiHandlerRegistry {
    private Logger LOGGER = new Logger(getClass());

    private final ConcurrentHashMap<String, ApiHandler> handlers;

    public ApiHandlerRegistry() {
        this.handlers = new ConcurrentHashMap<String, ApiHandler>();
    }

    public void registerApiHandler(ApiHandler apiHandler) {
        // ConcurrentHashMap.contains checks values, so registering the same handler object again
        // is skipped, while a different handler for the same method name replaces the old one.
        if (apiHandler != null && apiHandler.getApiMethod() != null && !handlers.contains(apiHandler)) {
            this.handlers.put(apiHandler.getApiMethod(), apiHandler);
            LOGGER.d("Api Handler %s registered.", apiHandler.getApiMethod());
        }
    }

    public ApiHandler getApiHandler(String apiMethod) throws ApiException {
        ApiHandler apiHandler = null;
        if (apiMethod.startsWith("ext_")) {
            apiHandler = new CustomApiHandler(apiMethod, GalnofenInternal.getInstance().getGalnofenServices().getCallbackCenter());
        } else {
            apiHandler = this.handlers.get(apiMethod);
        }
        // An unknown method name throws ApiException rather than returning null; a null name
        // throws NullPointerException at startsWith.
        if (apiHandler == null) {
            throw ExceptionManager.newException(ApiException.class, "There was an error getting the api handler " + apiMethod);
        }

        return apiHandler;
    }
}
