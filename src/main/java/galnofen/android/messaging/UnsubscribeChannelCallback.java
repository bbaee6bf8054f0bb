/*
 * Callback that UnsubscribeChannelCommand calls with its context and, when execution fails, the
 * wrapped error.
 */
package galnofen.android.messaging;

import galnofen.android.Callback;
import galnofen.android.CallbackContext;
import galnofen.android.GalnofenException;

/**
 * Callback for UnsubscribeChannel.
 */
public interface UnsubscribeChannelCallback extends Callback {
	void onUnsubscribeChannel(CallbackContext context, GalnofenException error);
}
