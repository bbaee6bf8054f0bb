/*
 * Wraps the params object of an api payload, with lookups that return null or a default instead of
 * throwing, and the cargo the server echoes back.
 */
package galnofen.android.impl.api;

import galnofen.android.CallbackContext;
import galnofen.android.impl.util.JsonHelper;
import galnofen.android.impl.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The "params" of an api payload.
 */
public class ApiParams {

    private static final Logger LOGGER = new Logger(ApiParams.class, "API");
    private static final String KEY_CARGO = "cargo";

    private final JSONObject params;

    public ApiParams() {
        this(new JSONObject());
    }

    public ApiParams(JSONObject params) {
        this.params = params;
    }

    public JSONObject getParams() {
        return params;
    }

    public void addParams(String key, Object value) {
        try {
            // org.json rejects a null key or a non-finite number; the pair is then dropped with
            // only a debug log.
            params.put(key, value);
        } catch (JSONException e) {
            LOGGER.d(e);
        }
    }

    public JsonHelper.JsonValue getParamTraverse(String... keys) {
        return JsonHelper.traverse(params, keys);
    }

    public String getParamAsString(String key) {
        // Returns null, not an empty string, when the key is absent.
        return params.optString(key, null);
    }

    public JSONObject getParamAsJson(String key) {
        return params.optJSONObject(key);
    }

    /**
     * @return the cargo sent with the request and echoed by the server
     */
    public JSONObject getCargo() {
        return params.optJSONObject(KEY_CARGO);
    }

    public CallbackContext getCallbackContext() {
        // fromCargo receives null when there is no cargo object.
        return CallbackContext.fromCargo(getCargo());
    }

    @Override
    public String toString() {
        return params.toString();
    }
}
