/*
 * Contract for one server API method: it builds requests, retries them, handles responses and
 * failures, and tells whether a call persists and whether two calls match.
 */
package galnofen.android.impl.api;

import galnofen.android.impl.ApiException;

import org.json.JSONObject;

public interface ApiHandler {

    ApiRequest.ApiRequestType getApiRequestType();

    ApiRequest createRequest(JSONObject arguments) throws ApiException;

    ApiRequest handleRetry(final ApiPayload payload);

    void handleResponse(final Api api, final ApiPayload results);

    String getApiMethod();

    boolean isPersistent();

    boolean isSameCall(JSONObject jsonObject1, JSONObject jsonObject2);

    void handleFailure(final Api api, final ApiPayload payload);

}
