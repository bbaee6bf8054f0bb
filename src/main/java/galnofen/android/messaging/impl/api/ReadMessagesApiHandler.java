/*
 * Handles the response of the "readMessages" API by passing each pushed message, and then each
 * pushed acknowledgment, to the message manager's router one item at a time.
 */
package galnofen.android.messaging.impl.api;

import galnofen.android.impl.api.Api;
import galnofen.android.impl.api.ApiHandler;
import galnofen.android.impl.api.ApiParams;
import galnofen.android.impl.api.ApiPayload;
import galnofen.android.impl.api.handlers.BaseApiHandler;
import galnofen.android.impl.util.Logger;
import galnofen.android.messaging.impl.MessageManager;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Messages and acknowledgments the server pushes: each is routed like a synced one.
 */
public class ReadMessagesApiHandler extends BaseApiHandler implements ApiHandler {

    public static final String METHOD = "readMessages";
    private static final Logger LOGGER = new Logger(ReadMessagesApiHandler.class);

    private final MessageManager manager;

    public ReadMessagesApiHandler(MessageManager manager) {
        this.manager = manager;
    }

    @Override
    public String getApiMethod() {
        return METHOD;
    }

    @Override
    public void handleResponse(Api api, ApiPayload apiPayload) {
        ApiParams params = apiPayload.getApiParams();
        // A missing "messages" or "acknowledgments" param falls back to an empty array, so nothing
        // is routed for it. Messages are always routed before acknowledgments.
        route(params.getParamTraverse("messages").asJSONArray(new JSONArray()));
        route(params.getParamTraverse("acknowledgments").asJSONArray(new JSONArray()));
    }

    private void route(JSONArray items) {
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            // Entries that are not JSON objects are skipped instead of failing the whole batch.
            if (item != null) {
                manager.route(item);
            }
        }
    }

    @Override
    public void handleFailure(Api api, ApiPayload apiPayload) {
        // Failure is only logged; nothing is routed.
        LOGGER.w("Failed reading pushed messages.");
    }
}
