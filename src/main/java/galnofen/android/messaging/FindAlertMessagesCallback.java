/*
 * Declares the single callback through which an alert-message find hands back its AlertMessage
 * list, the callback context and an error.
 */
package galnofen.android.messaging;

import java.util.ArrayList;

import galnofen.android.Callback;
import galnofen.android.CallbackContext;
import galnofen.android.GalnofenException;

/**
 * Callback for FindAlertMessages
 */
public interface FindAlertMessagesCallback extends Callback {
	void onFindAlertMessages(final ArrayList<AlertMessage> messageList, CallbackContext context, GalnofenException error);
}
