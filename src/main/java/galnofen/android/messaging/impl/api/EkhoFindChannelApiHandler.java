/*
 * Handles the result of the "ekhoFindChannel" API call and reports the outcome to the
 * ChannelRegulator. On success the "channel" parameter is parsed into a Channel, upserted into the
 * ChannelStore, cached in the ObjectCache and then reported. Any exception on that path, and any
 * API failure, becomes a GalnofenException placed in a one-entry map keyed by the request's
 * "channelId" parameter and passed to reportError.
 */
package galnofen.android.messaging.impl.api;

import java.util.HashMap;

import galnofen.android.GalnofenException;
import galnofen.android.impl.ExceptionManager;
import galnofen.android.impl.api.Api;
import galnofen.android.impl.api.ApiError;
import galnofen.android.impl.api.ApiHandler;
import galnofen.android.impl.api.ApiPayload;
import galnofen.android.impl.api.handlers.BaseApiHandler;
import galnofen.android.impl.cache.ObjectCache;
import galnofen.android.messaging.Channel;
import galnofen.android.messaging.impl.ChannelFactory;
import galnofen.android.messaging.impl.ChannelStore;
import galnofen.android.messaging.impl.regulators.ChannelRegulator;

import org.json.JSONObject;

public class EkhoFindChannelApiHandler extends BaseApiHandler implements ApiHandler{

	public static final String METHOD = "ekhoFindChannel";
	
	private final ChannelRegulator channelRegulator;
	private final ObjectCache objectCache;
	private final ChannelStore channelStore;
	public EkhoFindChannelApiHandler(ChannelRegulator channelRegulator, ChannelStore channelStore, ObjectCache objectCache){
		this.channelRegulator = channelRegulator;
		this.objectCache = objectCache;
		this.channelStore = channelStore;
	}
	@Override
	public String getApiMethod() {
		return METHOD;
	}

	@Override
	public void handleResponse(Api api, ApiPayload apiPayload) {
		// These steps run in order: store, cache, report. If a later step throws, the earlier ones
		// are not undone, so a channel can already be stored and cached while the regulator
		// receives an error for its id.
		try {
			JSONObject channelJson = apiPayload.getApiParams().getParamAsJson("channel");
			Channel channel = ChannelFactory.generateChannel(channelJson);
			this.channelStore.upsertChannel(channel);
			this.objectCache.cache(Channel.class, channel);
			this.channelRegulator.report(channel);
		} catch (Exception e) {
			// Wraps the caught exception so the regulator always receives a GalnofenException,
			// whatever failed during parsing or storing.
			GalnofenException exception = ExceptionManager.newException(GalnofenException.class, e);
			HashMap<String, GalnofenException> errorReport = new HashMap<String, GalnofenException>();
			errorReport.put(apiPayload.getApiParams().getParamAsString("channelId"), exception);
			this.channelRegulator.reportError(errorReport);
		}
	}

	@Override
	public void handleFailure(Api api, ApiPayload apiPayload) {
		ApiError apiError = apiPayload.getApiError();
		GalnofenException exception;
		// If the failure carries an ApiError, its type and subtype shape the exception; otherwise
		// a plain GalnofenException is reported.
		if (apiError != null) {
			exception = ExceptionManager.newException(apiError.getType(), apiError.getSubtype(), GalnofenException.class);
		}else{
			exception = ExceptionManager.newException(GalnofenException.class);
		}
		HashMap<String, GalnofenException> errorReport = new HashMap<String, GalnofenException>();
		errorReport.put(apiPayload.getApiParams().getParamAsString("channelId"), exception);
		this.channelRegulator.reportError(errorReport);
	}

}
