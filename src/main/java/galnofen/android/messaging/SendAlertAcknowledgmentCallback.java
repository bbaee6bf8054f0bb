package galnofen.android.messaging;

import galnofen.android.Callback;
import galnofen.android.CallbackContext;
import galnofen.android.GalnofenException;
import galnofen.android.messaging.impl.SendMessagingCallback;

/**
 * Summary callback interface used by {@link SendAlertAcknowledgmentCommand} to notify result
 * of sending an AlertAcknowledgment
 */
public interface SendAlertAcknowledgmentCallback
		extends SendMessagingCallback, Callback {

	/**
	 * Callback method used by {@link SendAlertAcknowledgmentCommand} to notify result of sending an AlertAcknowledgment<br>
	 *
	 * @param alertAcknowledgmentToSend
	 * 		AlertAcknowledgment that was chosen to be sent.<br>
	 * @param alertAcknowledgmentSent
	 * 		The processed AlertAcknowledgment. AlertAcknowledgment will be null if
	 * 		<code>error</code> is not null.<br>
	 * @param context
	 * 		The metadata returned from API responses.<br>
	 * @param error
	 * 		GalnofenException if error is encountered
	 */
	public void onSendAlertAcknowledgment(AlertAcknowledgment alertAcknowledgmentToSend,
										  AlertAcknowledgment alertAcknowledgmentSent,
										  CallbackContext context, GalnofenException error);

}
