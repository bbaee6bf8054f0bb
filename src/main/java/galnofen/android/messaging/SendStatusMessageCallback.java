package galnofen.android.messaging;

import galnofen.android.Callback;
import galnofen.android.CallbackContext;
import galnofen.android.GalnofenException;
import galnofen.android.messaging.impl.SendMessagingCallback;

/**
 * Summary callback interface to notify
 * result of sending a StatusMessage.
 */
public interface SendStatusMessageCallback extends SendMessagingCallback, Callback {

	/**
	 * Callback method to notify result of sending a StatusMessage<br>
	 *
	 * @param sentStatusMessage
	 *            StatusMessage as sent by the server, null if <code>error</code> is not null.<br>
	 * @param outboxStatusMessage
	 *            The StatusMessage as it was built before sending.<br>
	 * @param context
	 *            The metadata returned from API responses.<br>
	 * @param error
	 *            GalnofenException if error is encountered
	 */
	public void onSendStatusMessage(StatusMessage sentStatusMessage,
			StatusMessage outboxStatusMessage,
			CallbackContext context,
			GalnofenException error);

}
