/*
 * Declares the callback that delivers found StatusMessage objects together with the callback
 * context and any error to the caller.
 */
package galnofen.android.messaging;

import java.util.ArrayList;

import galnofen.android.Callback;
import galnofen.android.CallbackContext;
import galnofen.android.GalnofenException;

/**
 * Callback for FindStatusMessages
 */
public interface FindStatusMessagesCallback extends Callback {
	void onFindStatusMessages(final ArrayList<StatusMessage> messageList, CallbackContext context,
			GalnofenException error);
}
