package galnofen.android.messaging;

import galnofen.android.Callback;
import galnofen.android.CallbackContext;
import galnofen.android.GalnofenException;
import galnofen.android.messaging.impl.SendMessagingCallback;

/**
 * Summary callback interface used by {@link SendCustomResponseAcknowledgmentCommand} to notify
 * result of sending a CustomResponseAcknowledgment.
 */
public interface SendCustomResponseAcknowledgmentCallback extends SendMessagingCallback, Callback {

	/**
	 * Callback method used by {@link SendCustomResponseAcknowledgmentCommand} to notify result of sending a CustomResponseAcknowledgment<br>
	 *
	 * @param sentCustomResponseAcknowledgment
	 *            CustomResponseAcknowledgment as sent by the server, null if <code>error</code> is not null.<br>
	 * @param outboxCustomResponseAcknowledgment
	 *            The CustomResponseAcknowledgment as it was built before sending.<br>
	 * @param context
	 *            The metadata returned from API responses.<br>
	 * @param error
	 *            GalnofenException if error is encountered
	 */
	public void onSendCustomResponseAcknowledgment(CustomResponseAcknowledgment sentCustomResponseAcknowledgment,
			CustomResponseAcknowledgment outboxCustomResponseAcknowledgment,
			CallbackContext context,
			GalnofenException error);

}
