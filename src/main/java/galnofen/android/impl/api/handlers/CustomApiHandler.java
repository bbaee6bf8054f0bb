package galnofen.android.impl.api.handlers;

import galnofen.android.impl.api.Api;
import galnofen.android.impl.api.ApiPayload;
import galnofen.android.impl.callback.CallbackCenter;

/**
 * Handler of a call whose answer no part of the SDK consumes (the application's
 * "ext_" calls, for instance): the answer is logged.
 */
public class CustomApiHandler extends BaseApiHandler {

    private final String apiMethod;

    public CustomApiHandler(String apiMethod, CallbackCenter callbackCenter) {
        this.apiMethod = apiMethod;
    }

    @Override
    public String getApiMethod() {
        return apiMethod;
    }

    @Override
    public void handleResponse(Api api, ApiPayload results) {
        logger.d("%s answered: %s", apiMethod, results.getApiParams());
    }

    @Override
    public void handleFailure(Api api, ApiPayload payload) {
        logger.w("%s failed: %s", apiMethod, payload.getApiError() != null ? payload.getApiError().getErrorInfo() : payload.getApiParams());
    }
}
