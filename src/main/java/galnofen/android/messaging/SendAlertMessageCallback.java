package galnofen.android.messaging;

import galnofen.android.Callback;
import galnofen.android.CallbackContext;
import galnofen.android.GalnofenException;
import galnofen.android.messaging.impl.SendMessagingCallback;

/**
 * Summary callback interface used by {@link SendAlertMessageCommand} to notify result
 * of the message send.
 */
public interface SendAlertMessageCallback extends SendMessagingCallback, Callback {

	/**
	 * Callback method used by {@link SendAlertMessageCommand} to notify the result of a message send<br>
	 *
	 * @param sentAlertMessage
	 * 		Alert Message to be sent.<br>
	 * @param alertMessage
	 * 		The preprocessed Alert Message. AlertMessage will be null if
	 * 		<code>error</code> is not null.<br>
	 * @param context
	 * 		The metadata returned from API responses.<br>
	 * @param error
	 * 		GalnofenException if error is encountered
	 */
	public void onSendAlertMessage(AlertMessage sentAlertMessage,
								   AlertMessage alertMessage,
								   CallbackContext context,
								   GalnofenException error);

}
