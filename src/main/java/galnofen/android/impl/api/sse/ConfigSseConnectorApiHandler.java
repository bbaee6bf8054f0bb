/*
 * Reads the "channels" object from an API response and opens a server-sent-event connection for
 * each channel marked enabled, at its listenUrl. Each channel is handled on its own, so a
 * malformed entry is logged and skipped without stopping the others.
 */
package galnofen.android.impl.api.sse;

import java.net.URI;
import java.util.Iterator;

import galnofen.android.impl.api.Api;
import galnofen.android.impl.api.ApiPayload;
import galnofen.android.impl.api.handlers.BaseApiHandler;
import galnofen.android.impl.util.Logger;

import org.json.JSONObject;

public class ConfigSseConnectorApiHandler extends BaseApiHandler {

    private static final Logger LOGGER = new Logger(ConfigSseConnectorApiHandler.class, "SSE");

    private final SseConnector sseConnector;

    public ConfigSseConnectorApiHandler(SseConnector sseConnector) {
        this.sseConnector = sseConnector;
    }

    @Override
    public String getApiMethod() {
        return "configSseApiConnector";
    }

    @Override
    public void handleResponse(Api api, ApiPayload response) {
        // A response without "channels" gives an empty object, so the loop below does nothing.
        JSONObject jsonChannels = response.getApiParams().getParamTraverse("channels").asJSONObject(new JSONObject());
        @SuppressWarnings("rawtypes")
        Iterator iterator = jsonChannels.keys();
        LOGGER.d("reading config from api response...");
        while (iterator.hasNext()) {
            try {
                String channelName = (String) iterator.next();
                JSONObject jsonChannel = jsonChannels.getJSONObject(channelName);
                LOGGER.d("config read with name: " + channelName + " config: " + jsonChannel.toString());
                // getBoolean throws when "enabled" is missing or not boolean; the catch below then
                // skips only this channel.
                boolean enabled = jsonChannel.getBoolean("enabled");
                // Disabled channels are skipped here; any connection already open under that name
                // is left as it is.
                if (channelName != null && enabled) {
                    // URI.create throws on a malformed listenUrl, which is also caught per
                    // channel.
                    URI uri = URI.create(jsonChannel.getString("listenUrl"));
                    sseConnector.connect(channelName, uri);
                }

            } catch (Exception e) {
                LOGGER.w(e);
            }
        }
    }

    @Override
    public void handleFailure(Api api, ApiPayload request) {
        LOGGER.d("config sse connector api handler failed");
    }
}
