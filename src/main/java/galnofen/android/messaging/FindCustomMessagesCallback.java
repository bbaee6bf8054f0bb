/*
 * Declares the callback that delivers found CustomMessage objects together with the callback
 * context and any error to the caller.
 */
package galnofen.android.messaging;

import java.util.ArrayList;

import galnofen.android.Callback;
import galnofen.android.CallbackContext;
import galnofen.android.GalnofenException;

/**
 * Callback for FindCustomMessages
 */
public interface FindCustomMessagesCallback extends Callback {
	void onFindCustomMessages(final ArrayList<CustomMessage> messageList, CallbackContext context,
			GalnofenException error);
}
