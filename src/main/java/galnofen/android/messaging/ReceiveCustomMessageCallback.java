package galnofen.android.messaging;

import galnofen.android.Callback;
import galnofen.android.messaging.impl.ReceiveMessagingCallback;

/**
 * The Interface for callback when an CustomMessage arrives.
 */
public interface ReceiveCustomMessageCallback extends ReceiveMessagingCallback, Callback {
	
	/**
	 * Called when an CustomMessage arrives.
	 * 
	 * @param customMessage
	 *            The CustomMessage arrived.
	 */
	public void onReceiveCustomMessage(CustomMessage customMessage);

}
