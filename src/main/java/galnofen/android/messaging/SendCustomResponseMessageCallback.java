package galnofen.android.messaging;

import galnofen.android.Callback;
import galnofen.android.CallbackContext;
import galnofen.android.GalnofenException;
import galnofen.android.messaging.impl.SendMessagingCallback;

/**
 * Summary callback interface used by {@link SendCustomResponseMessageCommand} to notify
 * result of sending a CustomResponseMessage.
 */
public interface SendCustomResponseMessageCallback extends SendMessagingCallback, Callback {

	/**
	 * Callback method used by {@link SendCustomResponseMessageCommand} to notify result of sending a CustomResponseMessage<br>
	 *
	 * @param sentCustomResponseMessage
	 *            CustomResponseMessage as sent by the server, null if <code>error</code> is not null.<br>
	 * @param outboxCustomResponseMessage
	 *            The CustomResponseMessage as it was built before sending.<br>
	 * @param context
	 *            The metadata returned from API responses.<br>
	 * @param error
	 *            GalnofenException if error is encountered
	 */
	public void onSendCustomResponseMessage(CustomResponseMessage sentCustomResponseMessage,
			CustomResponseMessage outboxCustomResponseMessage,
			CallbackContext context,
			GalnofenException error);

}
