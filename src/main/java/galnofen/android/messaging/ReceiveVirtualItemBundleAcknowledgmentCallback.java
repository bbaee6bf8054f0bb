package galnofen.android.messaging;

import galnofen.android.Callback;
import galnofen.android.messaging.impl.ReceiveMessagingCallback;

/**
 * The Interface for callback when an VirtualItemBundleAcknowledgment arrives.
 */
public interface ReceiveVirtualItemBundleAcknowledgmentCallback extends ReceiveMessagingCallback, Callback {
	
	/**
	 * Called when an VirtualItemBundleAcknowledgment arrives.
	 * 
	 * @param virtualItemBundleAcknowledgment
	 *            The VirtualItemBundleAcknowledgment arrived.
	 */
	public void onReceiveVirtualItemBundleAcknowledgment(
			VirtualItemBundleAcknowledgment virtualItemBundleAcknowledgment);

}
