package galnofen.android.messaging;

import galnofen.android.Callback;
import galnofen.android.CallbackContext;
import galnofen.android.GalnofenException;
import galnofen.android.messaging.impl.SendMessagingCallback;

/**
 * Summary callback interface to notify
 * result of sending a StatusAcknowledgment.
 */
public interface SendStatusAcknowledgmentCallback extends SendMessagingCallback, Callback {

	/**
	 * Callback method to notify result of sending a StatusAcknowledgment<br>
	 *
	 * @param sentStatusAcknowledgment
	 *            StatusAcknowledgment as sent by the server, null if <code>error</code> is not null.<br>
	 * @param outboxStatusAcknowledgment
	 *            The StatusAcknowledgment as it was built before sending.<br>
	 * @param context
	 *            The metadata returned from API responses.<br>
	 * @param error
	 *            GalnofenException if error is encountered
	 */
	public void onSendStatusAcknowledgment(StatusAcknowledgment sentStatusAcknowledgment,
			StatusAcknowledgment outboxStatusAcknowledgment,
			CallbackContext context,
			GalnofenException error);

}
