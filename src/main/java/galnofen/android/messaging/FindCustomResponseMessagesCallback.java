/*
 * Declares the callback that delivers found CustomResponseMessage objects together with the
 * callback context and any error to the caller.
 */
package galnofen.android.messaging;

import java.util.ArrayList;

import galnofen.android.Callback;
import galnofen.android.CallbackContext;
import galnofen.android.GalnofenException;

/**
 * Callback for FindCustomResponseMessages
 */
public interface FindCustomResponseMessagesCallback extends Callback {
	void onFindCustomResponseMessages(final ArrayList<CustomResponseMessage> messageList, CallbackContext context,
			GalnofenException error);
}
