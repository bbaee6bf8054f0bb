/*
 * Declares the callback that delivers found CustomRequestMessage objects together with the
 * callback context and any error to the caller.
 */
package galnofen.android.messaging;

import java.util.ArrayList;

import galnofen.android.Callback;
import galnofen.android.CallbackContext;
import galnofen.android.GalnofenException;

/**
 * Callback for FindCustomRequestMessages
 */
public interface FindCustomRequestMessagesCallback extends Callback {
	void onFindCustomRequestMessages(final ArrayList<CustomRequestMessage> messageList, CallbackContext context,
			GalnofenException error);
}
