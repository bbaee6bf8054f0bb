package galnofen.android.messaging;

import galnofen.android.Callback;
import galnofen.android.messaging.impl.ReceiveMessagingCallback;

/**
 * The Interface for callback when an CustomResponseAcknowledgment arrives.
 */
public interface ReceiveCustomResponseAcknowledgmentCallback extends ReceiveMessagingCallback, Callback {
	
	/**
	 * Called when an CustomResponseAcknowledgment arrives.
	 * 
	 * @param customResponseAcknowledgment
	 *            The CustomResponseAcknowledgment arrived.
	 */
	public void onReceiveCustomResponseAcknowledgment(
			CustomResponseAcknowledgment customResponseAcknowledgment);

}
