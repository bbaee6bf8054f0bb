package galnofen.android.messaging;

import galnofen.android.Callback;
import galnofen.android.messaging.impl.ReceiveMessagingCallback;

/**
 * The Interface for callback when an CustomRequestAcknowledgment arrives.
 */
public interface ReceiveCustomRequestAcknowledgmentCallback extends ReceiveMessagingCallback, Callback {
	
	/**
	 * Called when an CustomRequestAcknowledgment arrives.
	 * 
	 * @param customRequestAcknowledgment
	 *            The CustomRequestAcknowledgment arrived.
	 */
	public void onReceiveCustomRequestAcknowledgment(
			CustomRequestAcknowledgment customRequestAcknowledgment);

}
