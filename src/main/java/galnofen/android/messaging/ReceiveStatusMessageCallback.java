package galnofen.android.messaging;

import galnofen.android.Callback;
import galnofen.android.messaging.impl.ReceiveMessagingCallback;

/**
 * The Interface for callback when an StatusMessage arrives.
 */
public interface ReceiveStatusMessageCallback extends ReceiveMessagingCallback, Callback {
	
	/**
	 * Called when an StatusMessage arrives.
	 * 
	 * @param statusMessage
	 *            The StatusMessage arrived.
	 */
	public void onReceiveStatusMessage(StatusMessage statusMessage);

}
