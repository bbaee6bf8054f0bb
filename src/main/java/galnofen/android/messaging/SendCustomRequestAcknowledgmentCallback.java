package galnofen.android.messaging;

import galnofen.android.Callback;
import galnofen.android.CallbackContext;
import galnofen.android.GalnofenException;
import galnofen.android.messaging.impl.SendMessagingCallback;

/**
 * Summary callback interface used by {@link SendCustomRequestAcknowledgmentCommand} to notify
 * result of sending a CustomRequestAcknowledgment.
 */
public interface SendCustomRequestAcknowledgmentCallback extends SendMessagingCallback, Callback {

	/**
	 * Callback method used by {@link SendCustomRequestAcknowledgmentCommand} to notify result of sending a CustomRequestAcknowledgment<br>
	 *
	 * @param sentCustomRequestAcknowledgment
	 *            CustomRequestAcknowledgment as sent by the server, null if <code>error</code> is not null.<br>
	 * @param outboxCustomRequestAcknowledgment
	 *            The CustomRequestAcknowledgment as it was built before sending.<br>
	 * @param context
	 *            The metadata returned from API responses.<br>
	 * @param error
	 *            GalnofenException if error is encountered
	 */
	public void onSendCustomRequestAcknowledgment(CustomRequestAcknowledgment sentCustomRequestAcknowledgment,
			CustomRequestAcknowledgment outboxCustomRequestAcknowledgment,
			CallbackContext context,
			GalnofenException error);

}
