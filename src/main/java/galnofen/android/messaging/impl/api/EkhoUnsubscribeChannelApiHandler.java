/*
 * Completes the "ekhoUnsubscribeChannel" API call by notifying the UnsubscribeChannelCallback
 * stored for the request. The callback is found with a Key built from the request cargo and the
 * callback center's storage name. A successful response sends a null error. A failure sends a
 * GalnofenException, built from the ApiError's type and subtype when present. When no callback is
 * found, both paths only log.
 */
package galnofen.android.messaging.impl.api;

import galnofen.android.CallbackContext;
import galnofen.android.GalnofenException;
import galnofen.android.impl.ExceptionManager;
import galnofen.android.impl.api.Api;
import galnofen.android.impl.api.ApiError;
import galnofen.android.impl.api.ApiHandler;
import galnofen.android.impl.api.ApiPayload;
import galnofen.android.impl.api.handlers.BaseApiHandler;
import galnofen.android.impl.callback.CallbackCenter;
import galnofen.android.impl.callback.storage.Key;
import galnofen.android.impl.util.Logger;
import galnofen.android.messaging.UnsubscribeChannelCallback;

import org.json.JSONException;
import org.json.JSONObject;

public class EkhoUnsubscribeChannelApiHandler extends BaseApiHandler implements ApiHandler {

	public static final String METHOD = "ekhoUnsubscribeChannel";
	private static final Logger LOGGER = new Logger(EkhoSubscribeChannelApiHandler.class);

	private final CallbackCenter callbackCenter;

	public EkhoUnsubscribeChannelApiHandler(CallbackCenter callbackCenter) {
		this.callbackCenter = callbackCenter;
	}

	@Override
	public String getApiMethod() {
		return METHOD;
	}

	@Override
	public void handleResponse(Api api, ApiPayload apiPayload) {

		// The callback context comes from the request parameters and goes unchanged to whichever
		// callback call follows.
		CallbackContext cbContext = apiPayload.getApiParams().getCallbackContext();
		JSONObject cargo = apiPayload.getApiParams().getCargo();
		UnsubscribeChannelCallback cb = null;

		try {
			// A JSONException from building the Key is logged, not rethrown, and cb stays null.
			Key key = new Key(cargo, this.callbackCenter.getStorageName());
			cb = this.callbackCenter.getCallback(UnsubscribeChannelCallback.class, key);
		} catch (JSONException e) {
			LOGGER.e("Callback not found for SubscribeChannelCommand.");
		}

		// A successful unsubscribe has no other effect here, so without a callback the handler
		// simply returns.
		if (cb == null) {
			LOGGER.e("Callback not found for SubscribeChannelCommand.");
			return;
		}

		// An exception thrown by the callback on success leads to a second call of the same
		// callback, carrying that exception wrapped as a GalnofenException.
		try {
			cb.onUnsubscribeChannel(cbContext, null);
		} catch (Exception e) {
			cb.onUnsubscribeChannel(cbContext, ExceptionManager.newException(GalnofenException.class, e));
		}

	}

	@Override
	public void handleFailure(Api api, ApiPayload apiPayload) {

		CallbackContext cbContext = apiPayload.getApiParams().getCallbackContext();
		JSONObject cargo = apiPayload.getApiParams().getCargo();
		UnsubscribeChannelCallback cb = null;

		try {
			Key key = new Key(cargo, this.callbackCenter.getStorageName());
			cb = this.callbackCenter.getCallback(UnsubscribeChannelCallback.class, key);
		} catch (JSONException e) {
			LOGGER.e("Callback not found for SubscribeChannelCommand.");
		}

		// Failures without a callback cannot be reported to anyone and are only logged.
		if (cb == null) {

			LOGGER.e("Callback not found for SubscribeChannelCommand.");

		} else {

			ApiError apiError = apiPayload.getApiError();
			// An available ApiError decides the exception's type and subtype; otherwise a generic
			// GalnofenException is passed.
			if (apiError != null) {
				GalnofenException exception = ExceptionManager.newException(apiError.getType(), apiError.getSubtype(), GalnofenException.class);
				cb.onUnsubscribeChannel(cbContext, exception);
			} else {
				GalnofenException exception = ExceptionManager.newException(GalnofenException.class);
				cb.onUnsubscribeChannel(cbContext, exception);
			}

		}

	}
}
