package galnofen.android.messaging;

import galnofen.android.Callback;
import galnofen.android.messaging.impl.ReceiveMessagingCallback;

/**
 * The Interface for callback when an CustomAcknowledgment arrives.
 */
public interface ReceiveCustomAcknowledgmentCallback extends ReceiveMessagingCallback, Callback {
	
	/**
	 * Called when an CustomAcknowledgment arrives.
	 * 
	 * @param customAcknowledgment
	 *            The CustomAcknowledgment arrived.
	 */
	public void onReceiveCustomAcknowledgment(CustomAcknowledgment customAcknowledgment);

}
