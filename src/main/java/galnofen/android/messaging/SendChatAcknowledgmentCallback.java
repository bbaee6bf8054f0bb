package galnofen.android.messaging;

import galnofen.android.Callback;
import galnofen.android.CallbackContext;
import galnofen.android.GalnofenException;
import galnofen.android.messaging.impl.SendMessagingCallback;

/**
 * Summary callback interface used by
 * {@link galnofen.android.messaging.SendChatAcknowledgmentCommand} to notify
 * result of sending an ChatAcknowledgment
 */
public interface SendChatAcknowledgmentCallback
		extends SendMessagingCallback, Callback {

	/**
	 * Callback method used by {@link SendChatAcknowledgmentCommand} to notify
	 * result of sending an ChatAcknowledgment<br>
	 * @param sentAcknowledgment
	 *            ChatAcknowledgment that is sent.<br>
	 * @param resultAcknowldegment
	 *            The processed ChatAcknowledgment. ChatAcknowledgment will be
	 *            null if <code>error</code> is not null.
	 * @param callbackContext
	 *            The metadata returned from API responses.
	 * @param error
	 *            GalnofenException if error is encountered.
	 */
	public void onSendChatAcknowledgment(ChatAcknowledgment sentAcknowledgment,
			ChatAcknowledgment resultAcknowldegment,
			CallbackContext callbackContext, GalnofenException error);

}
