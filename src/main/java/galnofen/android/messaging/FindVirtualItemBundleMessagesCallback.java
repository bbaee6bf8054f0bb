/*
 * Declares the callback that delivers found VirtualItemBundleMessage objects with the callback
 * context and an error, in the same shape as the other find callbacks.
 */
package galnofen.android.messaging;

import java.util.ArrayList;

import galnofen.android.Callback;
import galnofen.android.CallbackContext;
import galnofen.android.GalnofenException;

/**
 * Callback for FindVirtualItemBundleMessages
 */
public interface FindVirtualItemBundleMessagesCallback extends Callback {
	void onFindVirtualItemBundleMessages(final ArrayList<VirtualItemBundleMessage> messageList, CallbackContext context,
			GalnofenException error);
}
