package galnofen.android.messaging;

import galnofen.android.Callback;
import galnofen.android.messaging.impl.ReceiveMessagingCallback;

/**
 * The Interface for callback when an AlertAcknowledgment arrives.
 */
public interface ReceiveAlertAcknowledgmentCallback extends ReceiveMessagingCallback, Callback {
	
	/**
	 * Called when an AlertAcknowledgment arrives.
	 * 
	 * @param alertAcknowledgment
	 *            The AlertAcknowledgment arrived.
	 */
	public void onReceiveAlertAcknowledgment(AlertAcknowledgment alertAcknowledgment);

}
