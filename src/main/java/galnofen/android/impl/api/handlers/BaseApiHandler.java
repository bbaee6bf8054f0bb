/*
 * Base for api handlers. It builds new requests and retry requests with the subclass's method,
 * type and persistence, so subclasses supply only the method name and the response and failure
 * handling.
 */
package galnofen.android.impl.api.handlers;

import galnofen.android.impl.ApiException;
import galnofen.android.impl.api.ApiHandler;
import galnofen.android.impl.api.ApiParams;
import galnofen.android.impl.api.ApiPayload;
import galnofen.android.impl.api.ApiRequest;
import galnofen.android.impl.util.Logger;
import galnofen.android.impl.util.UUIDGenerator;

import org.json.JSONObject;

/**
 * Defaults of an api handler: a handler names its method and handles the
 * response and the failure of its calls.
 */
public abstract class BaseApiHandler implements ApiHandler {

    protected static final Logger logger = new Logger(BaseApiHandler.class, "API");

    @Override
    public ApiRequest.ApiRequestType getApiRequestType() {
        return ApiRequest.ApiRequestType.Default;
    }

    @Override
    public ApiRequest createRequest(JSONObject arguments) throws ApiException {
        ApiRequest request = new ApiRequest();
        request.setType(getApiRequestType());
        request.setPersistent(isPersistent());
        ApiPayload payload = request.getApiPayload();
        payload.setApiMethod(getApiMethod());
        // Each call gets a new short id; retries reuse the payload and so keep it.
        payload.setApiId(UUIDGenerator.generateShortUUID());
        // Null arguments give empty params rather than a null params object.
        payload.setApiParams(arguments != null ? new ApiParams(arguments) : new ApiParams());
        return request;
    }

    /**
     * @return the call again while its retry has attempts left, else null
     */
    @Override
    public ApiRequest handleRetry(ApiPayload payload) {
        // With zero or fewer attempts left, retrying ends with null. Otherwise the retry is
        // stepped, and the same payload, with its id and params, is wrapped in a new request.
        if (payload.getRetry().getAttemptsRemaining() <= 0) {
            return null;
        }
        payload.getRetry().step();
        ApiRequest request = new ApiRequest();
        request.setType(getApiRequestType());
        request.setPersistent(isPersistent());
        request.setApiPayload(payload);
        return request;
    }

    @Override
    public boolean isPersistent() {
        return false;
    }

    @Override
    public boolean isSameCall(JSONObject jsonObject1, JSONObject jsonObject2) {
        // Compares string forms, so two nulls match, and the key order of the serialized JSON
        // counts.
        return String.valueOf(jsonObject1).equals(String.valueOf(jsonObject2));
    }
}
