package galnofen.android.messaging;

import galnofen.android.Callback;
import galnofen.android.CallbackContext;
import galnofen.android.GalnofenException;
import galnofen.android.messaging.impl.SendMessagingCallback;

/**
 * Summary callback interface used by {@link SendCustomRequestMessageCommand} to notify
 * result of sending a CustomRequestMessage.
 */
public interface SendCustomRequestMessageCallback extends SendMessagingCallback, Callback {

	/**
	 * Callback method used by {@link SendCustomRequestMessageCommand} to notify result of sending a CustomRequestMessage<br>
	 *
	 * @param sentCustomRequestMessage
	 *            CustomRequestMessage as sent by the server, null if <code>error</code> is not null.<br>
	 * @param outboxCustomRequestMessage
	 *            The CustomRequestMessage as it was built before sending.<br>
	 * @param context
	 *            The metadata returned from API responses.<br>
	 * @param error
	 *            GalnofenException if error is encountered
	 */
	public void onSendCustomRequestMessage(CustomRequestMessage sentCustomRequestMessage,
			CustomRequestMessage outboxCustomRequestMessage,
			CallbackContext context,
			GalnofenException error);

}
