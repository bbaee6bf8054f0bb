/*
 * Passes the "message" parameter of the "ekhoSendMessage" call back to
 * MessageManager.routeMessageSend. The error is null on success. On failure it is a
 * MessageException, built from the ApiError when one exists.
 */
package galnofen.android.messaging.impl.api;

import galnofen.android.impl.ExceptionManager;
import galnofen.android.impl.api.Api;
import galnofen.android.impl.api.ApiHandler;
import galnofen.android.impl.api.ApiPayload;
import galnofen.android.impl.api.handlers.BaseApiHandler;
import galnofen.android.messaging.MessageException;
import galnofen.android.messaging.impl.MessageManager;

import org.json.JSONObject;

public class EkhoSendMessageApiHandler extends BaseApiHandler implements ApiHandler{
	
	public static final String MESSAGE_KEY = "message";
	
	private final MessageManager manager;
	
	public EkhoSendMessageApiHandler(MessageManager manager){
		this.manager = manager;
	}
	
	@Override
	public String getApiMethod() {
		return "ekhoSendMessage";
	}

	@Override
	public void handleResponse(Api api, ApiPayload apiPayload) {
		JSONObject message = apiPayload.getApiParams().getParamAsJson(MESSAGE_KEY);
		this.manager.routeMessageSend(message, null);
	}

	@Override
	public void handleFailure(Api api, ApiPayload apiPayload) {
		JSONObject message = apiPayload.getApiParams().getParamAsJson(MESSAGE_KEY);
		// The failure path uses MessageException rather than GalnofenException. If the payload has
		// no ApiError, a plain MessageException is created, so the manager always gets a non-null
		// error.
		this.manager.routeMessageSend(message, apiPayload.getApiError() != null
				? apiPayload.getApiError().getException(MessageException.class)
				: ExceptionManager.newException(MessageException.class));
	}
}
