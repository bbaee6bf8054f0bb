package galnofen.android.messaging;

import galnofen.android.Callback;
import galnofen.android.messaging.impl.ReceiveMessagingCallback;

/**
 * The Interface for callback when an VirtualItemBundleMessage arrives.
 */
public interface ReceiveVirtualItemBundleMessageCallback extends ReceiveMessagingCallback, Callback {
	
	/**
	 * Called when an VirtualItemBundleMessage arrives.
	 * 
	 * @param virtualItemBundleMessage
	 *            The VirtualItemBundleMessage arrived.
	 */
	public void onReceiveVirtualItemBundleMessage(
			VirtualItemBundleMessage virtualItemBundleMessage);

}
