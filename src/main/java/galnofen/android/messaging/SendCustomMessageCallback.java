package galnofen.android.messaging;

import galnofen.android.Callback;
import galnofen.android.CallbackContext;
import galnofen.android.GalnofenException;
import galnofen.android.messaging.impl.SendMessagingCallback;

/**
 * Summary callback interface used by
 * {@link galnofen.android.messaging.SendCustomMessageCommand} to notify result
 * of sending an CustomMessage
 */
public interface SendCustomMessageCallback
		extends SendMessagingCallback, Callback {

	/**
	 * Callback method used by {@link SendCustomMessageCommand} to notify result
	 * of sending an CustomMessage<br>
	 * @param customMessageToSend
	 *            CustomMessage that was chosen to be sent.<br>
	 * @param customMessageSent
	 *            The processed CustomMessage. CustomMessage will be null if
	 *            <code>error</code> is not null.
	 * @param callbackContext
	 *            The metadata returned from API responses.
	 * @param error
	 *            GalnofenException if error is encountered.
	 */
	public void onSendCustomMessage(CustomMessage customMessageToSend,
			CustomMessage customMessageSent,
			CallbackContext callbackContext, GalnofenException error);

}
