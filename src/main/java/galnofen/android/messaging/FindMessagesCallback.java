package galnofen.android.messaging;

import java.util.ArrayList;

import galnofen.android.Callback;
import galnofen.android.CallbackContext;
import galnofen.android.GalnofenException;

/**
 * Callback for FindMessages
 */
public interface FindMessagesCallback extends Callback {
	/**
	 * Called when FindMessages command executed.
	 * 
	 * @param messages
	 *            List of Messages.
	 * @param context
	 *            {@link CallbackContext} for the command.
	 * @param error
	 *            Error details.
	 */
	void onFindMessages(final ArrayList<Message> messages, CallbackContext context, GalnofenException error);
}
