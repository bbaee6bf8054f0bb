/*
 * Processes one page of an "ekhoSyncMessages" response and either requests the next page or
 * finishes. The originating SyncMessagesCommand is found in command storage by the request cargo.
 * Its callback and invoke-all flag select the SyncMessagesCallback through the callback center.
 * Messages and acknowledgments from the page go to MessageManager.handleSyncMessages before the
 * decision, so every page is applied even when more pages follow. Another command is issued with
 * the returned sync token until the server signals the end or a page comes back empty. Only then
 * is the callback called.
 */
package galnofen.android.messaging.impl.api;

import galnofen.android.impl.GalnofenInternal;
import galnofen.android.impl.api.Api;
import galnofen.android.impl.api.ApiParams;
import galnofen.android.impl.api.ApiPayload;
import galnofen.android.impl.api.handlers.BaseApiHandler;
import galnofen.android.impl.callback.CallbackCenter;
import galnofen.android.messaging.impl.MessageManager;
import galnofen.android.messaging.impl.SyncMessagesCallback;
import galnofen.android.messaging.impl.SyncMessagesCommand;

import org.json.JSONArray;
import org.json.JSONObject;

public class EkhoSyncMessagesApiHandler extends BaseApiHandler{

	private final MessageManager manager;
	
	public EkhoSyncMessagesApiHandler(MessageManager manager){
		this.manager = manager;
	}
	
	@Override
	public String getApiMethod() {
		return "ekhoSyncMessages";
	}
	
	@Override
	public void handleResponse(Api api, ApiPayload apiPayload) {
		final GalnofenInternal galnofen = GalnofenInternal.getInstance();
		final JSONObject cargo = apiPayload.getApiParams().getCargo();
		// The command found through the cargo supplies both the callback settings and the seed for
		// any follow-up request.
		final SyncMessagesCommand syncMessagesCommand = galnofen.getGalnofenServices().getCommandStorage()
				.getCommandByCargo(SyncMessagesCommand.class, cargo);
		
		final CallbackCenter callbackCenter = GalnofenInternal.getInstance().getGalnofenServices().getCallbackCenter();
		// The callback is resolved once, before paging. It is only called after the final page,
		// never once per page.
		final SyncMessagesCallback callback = callbackCenter.getCallbackOnDefaultAndSystemChannel(SyncMessagesCallback.class
				, syncMessagesCommand.getCallback(), syncMessagesCommand.isInvokeAllCallbacks());
		
		final ApiParams params = apiPayload.getApiParams();
		// Missing fields get defaults: no sync token, eof false, empty arrays and null user id
		// fields, so a bare response counts as a final, empty page.
		JSONObject syncToken = params.getParamTraverse("syncToken").asJSONObject(null);
		boolean endOfTransmission = params.getParamTraverse("eof").asBoolean(false);
		JSONArray messages = params.getParamTraverse("messages").asJSONArray(new JSONArray());
		JSONArray acknowledgments = params.getParamTraverse("acknowledgments").asJSONArray(new JSONArray());
		// Counts messages and acknowledgments together. For example, 0 messages and 2
		// acknowledgments give 2, which still counts as a non-empty page.
		int arraySize = messages.length() + acknowledgments.length();
		String userIdType = params.getParamTraverse("userIdType").asString(null);
		String userId = params.getParamTraverse("userId").asString(null);
		
		//handle messages and acknowledgments
		this.manager.handleSyncMessages(messages, acknowledgments, userIdType, userId, syncToken);
		
		
		// Paging continues only if all three hold. For example, a token present, eof false and 3
		// items leads to another request. A token with eof true, or a token with 0 items, ends
		// paging and calls the callback.
		if (syncToken != null && !endOfTransmission && arraySize > 0){
			// The follow-up carries the new sync token, the same user id fields and the original
			// command, and its response comes back through this handler.
			new SyncMessagesApiCommand(galnofen, userIdType, userId, syncToken, syncMessagesCommand).execute();
		}else{
			//if we reached the end of the syncMessages, let's give them the callback
			if (callback != null){
				callback.onSyncMessages();
			}
		}
		
	}
	
	@Override
	public void handleFailure(Api api, ApiPayload apiPayload) {
	}
	
	/**
	 * Adds no behaviour of its own and only forwards its arguments to the SyncMessagesCommand
	 * constructor so this handler can issue the next page request.
	 */
	private class SyncMessagesApiCommand extends SyncMessagesCommand{
		protected SyncMessagesApiCommand(GalnofenInternal galnofen,
				String userIdType, String userId, JSONObject syncToken, SyncMessagesCommand syncMessagesCommand) {
			super(galnofen, userIdType, userId, syncToken, syncMessagesCommand);
		}
		
	}
}
