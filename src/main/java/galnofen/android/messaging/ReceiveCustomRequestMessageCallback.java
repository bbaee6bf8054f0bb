package galnofen.android.messaging;

import galnofen.android.Callback;
import galnofen.android.messaging.impl.ReceiveMessagingCallback;

/**
 * The Interface for callback when an CustomRequestMessage arrives.
 */
public interface ReceiveCustomRequestMessageCallback extends ReceiveMessagingCallback, Callback {
	
	/**
	 * Called when an CustomRequestMessage arrives.
	 * 
	 * @param customRequestMessage
	 *            The CustomRequestMessage arrived.
	 */
	public void onReceiveCustomRequestMessage(CustomRequestMessage customRequestMessage);

}
