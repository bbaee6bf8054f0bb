package galnofen.android.messaging;

import galnofen.android.Callback;
import galnofen.android.CallbackContext;
import galnofen.android.GalnofenException;
import galnofen.android.messaging.impl.SendMessagingCallback;

/**
 * Summary callback interface used by
 * {@link galnofen.android.messaging.SendCustomAcknowledgmentCommand} to notify
 * result of sending an CustomAcknowledgment
 */
public interface SendCustomAcknowledgmentCallback
		extends SendMessagingCallback, Callback {

	/**
	 * Callback method used by {@link SendCustomAcknowledgmentCommand} to notify
	 * result of sending an CustomAcknowledgment<br>
	 * @param customAcknowledgmentToSend
	 *            CustomAcknowledgment that was chosen to be sent.<br>
	 * @param customAcknowledgmentSent
	 *            The processed CustomAcknowledgment. CustomAcknowledgment will
	 *            be null if <code>error</code> is not null.
	 * @param callbackContext
	 *            The metadata returned from API responses.
	 * @param error
	 *            GalnofenException if error is encountered.
	 */
	public void onSendCustomAcknowledgment(
			CustomAcknowledgment customAcknowledgmentToSend,
			CustomAcknowledgment customAcknowledgmentSent,
			CallbackContext callbackContext, GalnofenException error);

}
