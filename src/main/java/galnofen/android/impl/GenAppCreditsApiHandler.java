/*
 * Ties the API method name "genAppCredits" to a handler built on BaseApiHandler; its response and
 * failure callbacks take no action.
 */
package galnofen.android.impl;

import galnofen.android.impl.api.Api;
import galnofen.android.impl.api.ApiHandler;
import galnofen.android.impl.api.ApiPayload;
import galnofen.android.impl.api.handlers.BaseApiHandler;

public class GenAppCreditsApiHandler extends BaseApiHandler implements ApiHandler {
    @Override
    public String getApiMethod() {
        return "genAppCredits";
    }

    @Override
    public void handleResponse(Api api, ApiPayload apiPayload) {

    }

    @Override
    public void handleFailure(Api api, ApiPayload apiPayload) {

    }
}
