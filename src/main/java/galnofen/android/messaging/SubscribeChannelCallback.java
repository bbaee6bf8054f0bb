/*
 * Callback that SubscribeChannelCommand calls with its context and, when execution fails, the
 * wrapped error.
 */
package galnofen.android.messaging;

import galnofen.android.Callback;
import galnofen.android.CallbackContext;
import galnofen.android.GalnofenException;

/**
 * Callback for SubscribeChannel.
 */
public interface SubscribeChannelCallback extends Callback {
	void onSubscribeChannel(CallbackContext context, GalnofenException error);
}
