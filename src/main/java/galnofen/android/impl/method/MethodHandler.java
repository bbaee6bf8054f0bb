package galnofen.android.impl.method;

import org.json.JSONObject;

/**
 * A named action that Galnofen content can invoke: a web view (HMI link), a
 * push, the server, an app event (EMI), or the SDK itself.
 */
public interface MethodHandler {

    String getMethod();

    void handleWebInvoke(JSONObject params, String webViewId);

    void handlePushInvoke(JSONObject params);

    void handleServerInvoke(JSONObject params);

    void handleEventInvoke(String eventName, JSONObject params);

    void handleInvoke(JSONObject params);
}
