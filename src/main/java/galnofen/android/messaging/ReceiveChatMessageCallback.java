package galnofen.android.messaging;

import galnofen.android.Callback;
import galnofen.android.messaging.impl.ReceiveMessagingCallback;

/**
 * The Interface for callback when an ChatMessage arrives.
 */
public interface ReceiveChatMessageCallback extends ReceiveMessagingCallback, Callback {
	
	/**
	 * Called when an ChatMessage arrives.
	 * 
	 * @param chatMessage
	 *            The chatMessage arrived.
	 */
	public void onReceiveChatMessage(ChatMessage chatMessage);

}
