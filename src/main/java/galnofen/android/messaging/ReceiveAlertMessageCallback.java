package galnofen.android.messaging;

import galnofen.android.Callback;
import galnofen.android.messaging.impl.ReceiveMessagingCallback;

/**
 * The Interface for callback when an AlertMessage arrives.
 */
public interface ReceiveAlertMessageCallback extends ReceiveMessagingCallback, Callback {
	
	/**
	 * Called when an AlertMessage arrives.
	 * 
	 * @param alertMessage
	 *            The AlertMessage arrived
	 */
	public void onReceiveAlertMessage(AlertMessage alertMessage);

}
