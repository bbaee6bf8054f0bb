package galnofen.android.messaging;

import galnofen.android.Callback;
import galnofen.android.CallbackContext;
import galnofen.android.GalnofenException;
import galnofen.android.messaging.impl.SendMessagingCallback;

/**
 * Summary callback interface used by {@link SendVirtualItemBundleMessageCommand} to notify
 * result of sending a VirtualItemBundleMessage.
 */
public interface SendVirtualItemBundleMessageCallback extends SendMessagingCallback, Callback {

	/**
	 * Callback method used by {@link SendVirtualItemBundleMessageCommand} to notify result of sending a VirtualItemBundleMessage<br>
	 *
	 * @param sentVirtualItemBundleMessage
	 *            VirtualItemBundleMessage as sent by the server, null if <code>error</code> is not null.<br>
	 * @param outboxVirtualItemBundleMessage
	 *            The VirtualItemBundleMessage as it was built before sending.<br>
	 * @param context
	 *            The metadata returned from API responses.<br>
	 * @param error
	 *            GalnofenException if error is encountered
	 */
	public void onSendVirtualItemBundleMessage(VirtualItemBundleMessage sentVirtualItemBundleMessage,
			VirtualItemBundleMessage outboxVirtualItemBundleMessage,
			CallbackContext context,
			GalnofenException error);

}
