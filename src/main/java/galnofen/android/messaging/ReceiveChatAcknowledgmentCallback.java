package galnofen.android.messaging;

import galnofen.android.Callback;
import galnofen.android.messaging.impl.ReceiveMessagingCallback;

/**
 * The Interface for callback when an ChatAcknowledgment arrives.
 */
public interface ReceiveChatAcknowledgmentCallback extends ReceiveMessagingCallback, Callback {
	
	/**
	 * Called when an ChatAcknowledgment arrives.
	 * 
	 * @param chatAcknowledgment
	 *            The ChatAcknowledgment arrived
	 */
	public void onReceiveChatAcknowledgment(ChatAcknowledgment chatAcknowledgment);

}
