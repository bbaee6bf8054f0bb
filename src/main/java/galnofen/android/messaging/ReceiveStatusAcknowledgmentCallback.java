package galnofen.android.messaging;

import galnofen.android.Callback;
import galnofen.android.messaging.impl.ReceiveMessagingCallback;

/**
 * The Interface for callback when an StatusAcknowledgment arrives.
 */
public interface ReceiveStatusAcknowledgmentCallback extends ReceiveMessagingCallback, Callback {
	
	/**
	 * Called when an StatusAcknowledgment arrives.
	 * 
	 * @param statusAcknowledgment
	 *            The StatusAcknowledgment arrived.
	 */
	public void onReceiveStatusAcknowledgment(StatusAcknowledgment statusAcknowledgment);

}
