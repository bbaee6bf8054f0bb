/*
 * Hands the "acknowledgment" parameter of the "ekhoSendAcknowledgment" call back to
 * MessageManager.routeAcknowledgmentSend. The error argument is null on success. On failure it is
 * a GalnofenException, taken from the ApiError when one exists.
 */
package galnofen.android.messaging.impl.api;

import galnofen.android.GalnofenException;
import galnofen.android.impl.ExceptionManager;
import galnofen.android.impl.api.Api;
import galnofen.android.impl.api.ApiHandler;
import galnofen.android.impl.api.ApiPayload;
import galnofen.android.impl.api.handlers.BaseApiHandler;
import galnofen.android.messaging.impl.MessageManager;

import org.json.JSONObject;

public class EkhoSendAcknowledgmentApiHandler extends BaseApiHandler implements ApiHandler {

	public static final String OUTBOX_ID_KEY = "outboxMessageId";
	public static final String MESSAGE_KEY = "message";
	public static final String ACKNOWLEDGMENT_KEY = "acknowledgment";
	private final MessageManager manager;

	public EkhoSendAcknowledgmentApiHandler(MessageManager manager) {
		this.manager = manager;
	}

	@Override
	public String getApiMethod() {
		return "ekhoSendAcknowledgment";
	}

	@Override
	public void handleResponse(Api api, ApiPayload apiPayload) {
		// The acknowledgment JSON comes from the request parameters, so the manager gets back the
		// same acknowledgment it sent.
		JSONObject ackJson = apiPayload.getApiParams().getParamAsJson(ACKNOWLEDGMENT_KEY);
		this.manager.routeAcknowledgmentSend(ackJson, null);
	}

	@Override
	public void handleFailure(Api api, ApiPayload apiPayload) {
		JSONObject ackJson = apiPayload.getApiParams().getParamAsJson(ACKNOWLEDGMENT_KEY);
		// Prefers the exception the ApiError builds for GalnofenException; with no ApiError, a
		// plain GalnofenException is used, so a failure never reaches the manager with a null
		// error.
		this.manager.routeAcknowledgmentSend(ackJson, apiPayload.getApiError() != null
				? apiPayload.getApiError().getException(GalnofenException.class)
				: ExceptionManager.newException(GalnofenException.class));
	}

}
