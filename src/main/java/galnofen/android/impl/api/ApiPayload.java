/*
 * Holds one API call's envelope (version, method, id, header, network, auth, params, session,
 * error) and converts it both ways between fields and JSON. On the request side, setters fill the
 * fields and generateRequestPayload writes them into a fresh JSON object, always adding a params
 * object that carries the retry state. On the response side, processResponse reads a JSON root
 * back into the same fields, rebuilding ApiHeader, ApiParams, ApiRetry, ApiSession and ApiError
 * from their subobjects. The last JSON built or read is kept and returned by getPayload.
 */
package galnofen.android.impl.api;

import galnofen.android.impl.ApiException;
import galnofen.android.impl.ExceptionManager;
import galnofen.android.impl.NetworkStatus;
import galnofen.android.impl.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiPayload {

    private static final Logger LOGGER = new Logger(ApiPayload.class, "API");

    private static final String KEY_API_ROOT_API_VERSION = "api";
    private static final String KEY_API_ROOT_METHOD = "method";
    private static final String KEY_API_ROOT_API_ID = "id";
    private static final String KEY_API_ROOT_HEADER = "header";
    private static final String KEY_API_ROOT_PARAMS = "params";
    private static final String KEY_API_ROOT_SESSION = "session";
    private static final String KEY_API_ROOT_API_ERROR = "error";
    private static final String KEY_API_RETRY = "retry";
    private static final String KEY_API_ROOT_NETWORK = "network";
    private static final String KEY_API_AUTH = "auth";

    private String apiMethod;
    private String apiVersion;
    private String apiId;
    private ApiHeader apiHeader;
    private ApiSession apiSession;
    private ApiParams apiParams;
    private ApiError apiError;
    private String auth;
    private NetworkStatus networkStatus;

    /**
     * Null until getRetry is first called or a response supplies one; getRetry then creates a
     * default ApiRetry, so every generated request carries retry data.
     */
    private ApiRetry retry = null;

    /**
     * Last JSON root built by generateRequestPayload or read by processResponse; it is an empty
     * object before either runs.
     */
    private JSONObject payload = new JSONObject();

    public String generateRequestPayload() throws ApiException {

        // Fields go into a draft first, and payload is replaced only after every put succeeds, so
        // a JSONException leaves the previous payload in place.
        JSONObject payloadDraft = new JSONObject();
        try {
            // clear existing payload and construct new
            payloadDraft.put(KEY_API_ROOT_API_VERSION, apiVersion);
            payloadDraft.put(KEY_API_ROOT_METHOD, apiMethod);
            payloadDraft.put(KEY_API_ROOT_API_ID, apiId);
            if (apiHeader != null) {
                JSONObject headerJson = apiHeader.toJson();
                // An empty header object is left out of the request rather than sent as {}.
                if (headerJson.length() > 0) {
                    payloadDraft.put(KEY_API_ROOT_HEADER, headerJson);
                }
            }

            if (networkStatus != null) {
                payloadDraft.put(KEY_API_ROOT_NETWORK, networkStatus.toJson());
            }

            if (auth != null) {
                payloadDraft.put(KEY_API_AUTH, auth);
            }

            // getRetry creates a default retry (0 done, 3 remaining) if none was set, so params
            // always gets a retry entry.
            JSONObject retry = getRetry().toJson();

            if (apiParams != null) {
                // The retry object is passed to the caller's params through addParams before the
                // params are read back into the request.
                apiParams.addParams(KEY_API_RETRY, retry);
                payloadDraft.put(KEY_API_ROOT_PARAMS, apiParams.getParams());

            } else {
                // Without params, a params object holding only the retry entry is still sent.
                payloadDraft.put(KEY_API_ROOT_PARAMS, new JSONObject().put(KEY_API_RETRY, retry));
            }

            if (apiSession != null) {
                payloadDraft.put(KEY_API_ROOT_SESSION, apiSession.getSession());
            }
            payload = payloadDraft;
        } catch (JSONException e) {
            LOGGER.d(e);
            throw ExceptionManager.newException(ApiException.class, "Malformed JSON");
        }
        return payload.toString();

    }

    public void processResponse(String payloadJsonString) throws ApiException {
        try {
            JSONObject jsonObject = new JSONObject(payloadJsonString);
            processResponse(jsonObject);
        } catch (JSONException e) {
            LOGGER.d(e);
            throw ExceptionManager.newException(ApiException.class, "Malformed JSON");
        }
    }

    /**
     * Id and method are always overwritten and default to an empty string when missing. Header,
     * params, retry, session, auth and error are replaced only when the response contains them, so
     * otherwise values from an earlier request or response remain. The version field is not read
     * back.
     */
    public void processResponse(JSONObject payloadJsonObject) {
        // returned payload json root to process

        this.apiId = payloadJsonObject.optString(KEY_API_ROOT_API_ID, "");
        this.apiMethod = payloadJsonObject.optString(KEY_API_ROOT_METHOD, "");

        JSONObject headerJson = payloadJsonObject.optJSONObject(KEY_API_ROOT_HEADER);
        if (headerJson != null) {
            this.apiHeader = new ApiHeader(headerJson);
        }

        JSONObject params = payloadJsonObject.optJSONObject(KEY_API_ROOT_PARAMS);
        if (params != null) {
            this.apiParams = new ApiParams(params);
            // The server's retry state is expected inside params, under the same retry key the
            // request used.
            JSONObject retry = apiParams.getParamAsJson(KEY_API_RETRY);
            if (retry != null) {
                this.setRetry(new ApiRetry(retry));
            }
        }

        JSONObject session = payloadJsonObject.optJSONObject(KEY_API_ROOT_SESSION);
        if (session != null) {
            ApiSession apiSession = new ApiSession();
            apiSession.setSession(session);
            this.apiSession = apiSession;
        }

        if (payloadJsonObject.has(KEY_API_AUTH)) {
            this.auth = payloadJsonObject.optString(KEY_API_AUTH);
        }

        JSONObject error = payloadJsonObject.optJSONObject(KEY_API_ROOT_API_ERROR);
        if (error != null) {
            ApiError apiError = new ApiError();

            apiError.setErrorInfo(error);
            apiError.setExtraInfo(error.optJSONArray("extraInfo"));
            // shouldRetry defaults to false when the error omits it, which also makes
            // shouldRetry() return false.
            boolean shouldRetry = error.optBoolean("shouldRetry", false);

            apiError.setType(error.optString("type"));
            apiError.setSubtype(error.optString("subType"));
            apiError.setShouldRetry(shouldRetry);
            this.apiError = apiError;
        }
        this.payload = payloadJsonObject;
    }

    public ApiError getApiError() {
        return apiError;
    }

    public void setApiError(ApiError apiError) {
        this.apiError = apiError;
    }

    public ApiParams getApiParams() {
        return apiParams;
    }

    public void setApiParams(ApiParams apiParams) {
        this.apiParams = apiParams;
    }

    public ApiSession getApiSession() {
        return apiSession;
    }

    public void setApiSession(ApiSession apiSession) {
        this.apiSession = apiSession;
    }

    public void setApiVersion(String apiVersion) {
        this.apiVersion = apiVersion;
    }

    public NetworkStatus getNetworkStatus() {
        return networkStatus;
    }

    public void setNetworkStatus(NetworkStatus networkStatus) {
        this.networkStatus = networkStatus;
    }

    public ApiHeader getApiHeader() {
        return apiHeader;
    }

    public void setApiHeader(ApiHeader apiHeader) {
        this.apiHeader = apiHeader;
    }

    public JSONObject getPayload() {
        return payload;
    }

    public void setApiMethod(String apiMethod) {
        this.apiMethod = apiMethod;
    }

    public String getApiMethod() {
        return apiMethod;
    }

    public String getAuth() {
        return auth;
    }

    public void setAuth(String auth) {
        this.auth = auth;
    }

    public ApiRetry getRetry() {
        if (retry == null) {
            retry = new ApiRetry();
        }
        return retry;
    }

    public void setRetry(ApiRetry retry) {
        this.retry = retry;
    }

    /**
     * False when there is no error; otherwise it is the flag parsed from the error's shouldRetry
     * field.
     */
    public boolean shouldRetry() {
        return apiError != null ? apiError.isShouldRetry() : false;
    }

    public void setApiId(String apiId) {
        this.apiId = apiId;
    }

    public String getApiId() {
        return apiId;
    }

}
