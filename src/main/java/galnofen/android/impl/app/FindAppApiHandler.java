/*
 * Finishes the "findApp" request by looking up the waiting FindOneAppCallback through the cargo
 * carried in the returned params. A response has its "app" JSON turned into an App before the
 * callback gets it. A failure is passed on as the payload's API error, or as a generic error when
 * the payload carries none. Building the handler also maps the "APP_ERROR.NOT_FOUND" error code to
 * AppNotFoundException, so a not-found reply comes back as that type.
 */
package galnofen.android.impl.app;

import galnofen.android.App;
import galnofen.android.AppNotFoundException;
import galnofen.android.GalnofenException;
import galnofen.android.impl.ExceptionManager;
import galnofen.android.impl.api.Api;
import galnofen.android.impl.api.ApiParams;
import galnofen.android.impl.api.ApiPayload;
import galnofen.android.impl.api.handlers.BaseApiHandler;
import galnofen.android.impl.cache.ObjectCache;
import galnofen.android.impl.callback.CallbackCenter;
import galnofen.android.impl.serializer.SerializerManager;
import galnofen.android.impl.util.Logger;

/**
 * Answers the FindOneAppCommand's "findApp" call: the app found is cached and
 * given to the command's callback.
 */
public class FindAppApiHandler extends BaseApiHandler {

    private static final Logger LOGGER = new Logger(FindAppApiHandler.class);

    private final CallbackCenter callbackCenter;
    private final ObjectCache objectCache;
    private final SerializerManager serializerManager;

    public FindAppApiHandler(CallbackCenter callbackCenter, ObjectCache objectCache, SerializerManager serializerManager) {
        this.callbackCenter = callbackCenter;
        this.objectCache = objectCache;
        this.serializerManager = serializerManager;
        // The mapping is made in the constructor, so it is in place before any response is
        // handled. It is made again each time a handler is built.
        ExceptionManager.register("APP_ERROR.NOT_FOUND", "App not found.", AppNotFoundException.class);
    }

    @Override
    public String getApiMethod() {
        return "findApp";
    }

    @Override
    public void handleResponse(Api api, ApiPayload results) {
        ApiParams params = results.getApiParams();
        // The callback is fetched before the try so that both the success path and the error path
        // answer the same callback.
        FindOneAppCallback callback = callbackCenter.getCallbackByCargo(FindOneAppCallback.class, params.getCargo());
        try {
            App app = serializerManager.deserialize(App.class, params.getParamAsJson("app"));
            objectCache.cache(App.class, app);
            // The inner try keeps an exception thrown by the callback out of the outer catch.
            // Without it, the same callback would be called a second time, with a null app and an
            // error, after it had already received the app.
            try {
                callback.onFindOneApp(app, params.getCallbackContext(), null);
            } catch (RuntimeException callbackError) {
                LOGGER.d(callbackError);
            }
        } catch (Exception e) {
            // Reached when the "app" parameter cannot be read or deserialized. The callback then
            // gets a null app and the cause wrapped in a GalnofenException.
            callback.onFindOneApp(null, params.getCallbackContext(), ExceptionManager.newException(GalnofenException.class, e));
        }
    }

    @Override
    public void handleFailure(Api api, ApiPayload payload) {
        ApiParams params = payload.getApiParams();
        // The exception carried by the API error comes first. Only when the payload has no error
        // is a GalnofenException made with a fixed message.
        GalnofenException error = payload.getApiError() != null
                ? payload.getApiError().getException(GalnofenException.class)
                : ExceptionManager.newException(GalnofenException.class, "findApp failed");
        callbackCenter.getCallbackByCargo(FindOneAppCallback.class, params.getCargo()).onFindOneApp(null, params.getCallbackContext(), error);
    }
}
