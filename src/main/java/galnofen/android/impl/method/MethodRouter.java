/*
 * Sends a method name and its JSON params to the handler registered for it, choosing the handler's
 * entry point by origin. Web view links go to handleWebInvoke, app-event actions to
 * handleEventInvoke and SDK calls to handleInvoke. All lookups go through getHandler, which logs
 * unknown methods; an unknown method is then dropped without an error. The class holds no state
 * and has only static methods.
 */
package galnofen.android.impl.method;

import android.net.Uri;

import galnofen.android.impl.util.Logger;

import org.json.JSONObject;

/**
 * Routes an invoked method to its handler, by origin.
 */
public final class MethodRouter {

    private static final Logger LOGGER = new Logger(MethodRouter.class, "HMI");

    private MethodRouter() {
    }

    /**
     * Routes a web view's <code>galnofen+hmi://method?key=value...</code> link.
     *
     * @return true when a handler took the method
     */
    public static Boolean routeHmi(String webViewId, Uri uri, MethodHandlerRegistry registry) {
        JSONObject params = new JSONObject();
        try {
            for (String key : uri.getQueryParameterNames()) {
                params.put(key, uri.getQueryParameter(key));
            }
        } catch (Exception e) {
            // If reading the parameters fails, the error is logged and routing goes on with the
            // params collected so far.
            LOGGER.w(e);
        }
        return routeHmi(webViewId, uri.getHost(), params, registry);
    }

    public static Boolean routeHmi(String webViewId, String method, JSONObject params, MethodHandlerRegistry registry) {
        MethodHandler handler = getHandler(method, registry);
        if (handler != null) {
            handler.handleWebInvoke(params, webViewId);
        }
        // Callers get false when no handler is registered for the host part of the link.
        return handler != null;
    }

    /**
     * Routes an action the envars map to an app event.
     */
    public static void routeEmi(String method, JSONObject params, MethodHandlerRegistry registry, String eventName) {
        MethodHandler handler = getHandler(method, registry);
        if (handler != null) {
            // The EMI route and the plain route put an empty object in place of null params, so
            // handlers on these paths always get non-null params. The HMI route passes params as
            // given.
            handler.handleEventInvoke(eventName, params != null ? params : new JSONObject());
        }
    }

    public static void route(String method, JSONObject params, MethodHandlerRegistry registry) {
        MethodHandler handler = getHandler(method, registry);
        if (handler != null) {
            handler.handleInvoke(params != null ? params : new JSONObject());
        }
    }

    private static MethodHandler getHandler(String method, MethodHandlerRegistry registry) {
        MethodHandler handler = registry.getMethodHandler(method);
        if (handler == null) {
            LOGGER.w("No handler for method %s", method);
        }
        return handler;
    }
}
