package galnofen.android.messaging;

import galnofen.android.Callback;
import galnofen.android.messaging.impl.ReceiveMessagingCallback;

/**
 * The Interface for callback when an CustomResponseMessage arrives.
 */
public interface ReceiveCustomResponseMessageCallback extends ReceiveMessagingCallback, Callback {
	
	/**
	 * Called when an CustomResponseMessage arrives.
	 * 
	 * @param customResponseMessage
	 *            The CustomResponseMessage arrived.
	 */
	public void onReceiveCustomResponseMessage(CustomResponseMessage customResponseMessage);

}
