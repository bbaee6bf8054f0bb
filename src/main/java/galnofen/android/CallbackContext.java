package galnofen.android;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Context of a command. It travels with the command's request to the server
 * (in the request cargo) and is handed back to the command's callback.
 */
public class CallbackContext {

    private static final String CARGO_KEY = "galnofen:callbackContext";

    private final JSONObject values;

    public CallbackContext() {
        this(new JSONObject());
    }

    private CallbackContext(JSONObject values) {
        this.values = values;
    }

    /**
     * Writes the context into a request cargo; nothing is written for a null context.
     */
    public static void bindToCargo(JSONObject cargo, CallbackContext callbackContext) throws JSONException {
        if (callbackContext != null) {
            cargo.put(CARGO_KEY, callbackContext.values);
        }
    }

    /**
     * Reads back the context written by {@link #bindToCargo(JSONObject, CallbackContext)}.
     *
     * @return the context, or null when the cargo carries none
     */
    public static CallbackContext fromCargo(JSONObject cargo) {
        JSONObject values = (cargo != null) ? cargo.optJSONObject(CARGO_KEY) : null;
        return (values != null) ? new CallbackContext(values) : null;
    }
}
