package galnofen.android.messaging;

import galnofen.android.Callback;
import galnofen.android.CallbackContext;
import galnofen.android.GalnofenException;
import galnofen.android.messaging.impl.SendMessagingCallback;

/**
 * Summary callback interface used by {@link SendVirtualItemBundleAcknowledgmentCommand} to notify
 * result of sending a VirtualItemBundleAcknowledgment.
 */
public interface SendVirtualItemBundleAcknowledgmentCallback extends SendMessagingCallback, Callback {

	/**
	 * Callback method used by {@link SendVirtualItemBundleAcknowledgmentCommand} to notify result of sending a VirtualItemBundleAcknowledgment<br>
	 *
	 * @param sentVirtualItemBundleAcknowledgment
	 *            VirtualItemBundleAcknowledgment as sent by the server, null if <code>error</code> is not null.<br>
	 * @param outboxVirtualItemBundleAcknowledgment
	 *            The VirtualItemBundleAcknowledgment as it was built before sending.<br>
	 * @param context
	 *            The metadata returned from API responses.<br>
	 * @param error
	 *            GalnofenException if error is encountered
	 */
	public void onSendVirtualItemBundleAcknowledgment(VirtualItemBundleAcknowledgment sentVirtualItemBundleAcknowledgment,
			VirtualItemBundleAcknowledgment outboxVirtualItemBundleAcknowledgment,
			CallbackContext context,
			GalnofenException error);

}
