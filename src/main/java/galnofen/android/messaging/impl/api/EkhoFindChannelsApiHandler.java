/*
 * Handles the result of the "ekhoFindChannels" API call and delivers the channels to the
 * FindChannelsCallback registered for the request. Both paths first look up the callback using a
 * Key built from the request cargo and the callback center's storage name. On success each entry
 * of "channels" is parsed, upserted into the ChannelStore and cached, and the full list goes to
 * the callback with a null error. Parsing errors and API failures reach the callback as a
 * GalnofenException with a null list. When no callback is found, the response path still stores
 * and caches the channels, and the failure path only logs.
 */
package galnofen.android.messaging.impl.api;

import java.util.ArrayList;

import galnofen.android.CallbackContext;
import galnofen.android.GalnofenException;
import galnofen.android.impl.ExceptionManager;
import galnofen.android.impl.api.Api;
import galnofen.android.impl.api.ApiError;
import galnofen.android.impl.api.ApiHandler;
import galnofen.android.impl.api.ApiParams;
import galnofen.android.impl.api.ApiPayload;
import galnofen.android.impl.api.handlers.BaseApiHandler;
import galnofen.android.impl.cache.ObjectCache;
import galnofen.android.impl.callback.CallbackCenter;
import galnofen.android.impl.callback.storage.Key;
import galnofen.android.impl.util.Logger;
import galnofen.android.messaging.Channel;
import galnofen.android.messaging.FindChannelsCallback;
import galnofen.android.messaging.impl.ChannelFactory;
import galnofen.android.messaging.impl.ChannelStore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EkhoFindChannelsApiHandler extends BaseApiHandler implements ApiHandler {

	public static String METHOD = "ekhoFindChannels";
	private static final Logger LOGGER = new Logger(EkhoFindChannelsApiHandler.class);

	private final CallbackCenter callbackCenter;
	private final ChannelStore channelStore;
	private final ObjectCache objectCache;

	public EkhoFindChannelsApiHandler(CallbackCenter callbackCenter, ChannelStore channelStore, ObjectCache objectCache) {
		this.callbackCenter = callbackCenter;
		this.channelStore = channelStore;
		this.objectCache = objectCache;
	}

	@Override
	public String getApiMethod() {
		return EkhoFindChannelsApiHandler.METHOD;
	}

	@Override
	public void handleResponse(Api api, ApiPayload apiPayload) {

		// Read before the lookup, so the same context goes to the callback on every outcome.
		CallbackContext cbContext = apiPayload.getApiParams().getCallbackContext();
		JSONObject cargo = apiPayload.getApiParams().getCargo();
		FindChannelsCallback cb = null;

		try {
			// Building the Key can throw JSONException. That is only logged, cb stays null, and
			// processing continues.
			Key key = new Key(cargo, this.callbackCenter.getStorageName());
			cb = this.callbackCenter.getCallback(FindChannelsCallback.class, key);

		} catch (JSONException e) {
			LOGGER.e("Callback not found for FindChannelCommand.");
		}

		// Channels are handled one at a time. If entry 3 of 5 fails to parse, entries 1 and 2 stay
		// stored and cached, and the callback gets null plus the error instead of a partial list.
		try {

			final ApiParams params = apiPayload.getApiParams();
			JSONArray channels = params.getParamTraverse("channels").asJSONArray();
			ArrayList<Channel> result = new ArrayList<Channel>();
			int count = channels.length();
			for (int i = 0; i < count; ++i){
				Channel channel = ChannelFactory.generateChannel(channels.getJSONObject(i));
				this.channelStore.upsertChannel(channel);
				this.objectCache.cache(Channel.class, channel);
				result.add(channel);
			}
			// A missing callback does not stop storing; the channels are still upserted and
			// cached, but nobody is notified.
			if (cb != null) {
				cb.onFindChannels(result, cbContext, null);
			}

		} catch (Exception e) {
			if (cb != null) {
				// This catch also receives exceptions thrown by the success call on the line
				// above, so the callback can be called a second time, now with the error.
				cb.onFindChannels(null, cbContext, ExceptionManager.newException(GalnofenException.class, e));
			}
		}

	}

	@Override
	public void handleFailure(Api api, ApiPayload apiPayload) {

		CallbackContext cbContext = apiPayload.getApiParams().getCallbackContext();
		JSONObject cargo = apiPayload.getApiParams().getCargo();
		FindChannelsCallback cb = null;

		try {
			Key key = new Key(cargo, this.callbackCenter.getStorageName());
			cb = this.callbackCenter.getCallback(FindChannelsCallback.class, key);
		} catch (JSONException e) {
			LOGGER.e("Callback not found for FindChannelCommand.");
		}

		// With no callback there is no way to report the failure, so it is only logged.
		if (cb == null) {

			LOGGER.e("Callback not found for FindChannelCommand.");

		} else {

			ApiError apiError = apiPayload.getApiError();
			// An ApiError supplies the type and subtype for the exception; without one, a generic
			// GalnofenException is delivered.
			if (apiError != null) {
				GalnofenException exception = ExceptionManager.newException(apiError.getType(), apiError.getSubtype(), GalnofenException.class);
				cb.onFindChannels(null, cbContext, exception);
			} else {
				GalnofenException exception = ExceptionManager.newException(GalnofenException.class);
				cb.onFindChannels(null, cbContext, exception);
			}

		}

	}

}
