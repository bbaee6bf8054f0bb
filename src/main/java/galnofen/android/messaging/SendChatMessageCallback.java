package galnofen.android.messaging;

import galnofen.android.Callback;
import galnofen.android.CallbackContext;
import galnofen.android.GalnofenException;
import galnofen.android.messaging.impl.SendMessagingCallback;

/**
 * Summary callback interface used by {@link SendChatMessageCommand} to notify
 * result of the message sending.
 */
public interface SendChatMessageCallback extends SendMessagingCallback, Callback {
	/**
	 * Callback method used by {@link SendChatMessageCommand} to notify result
	 * of a message send<br>
	 *
	 * @param sentChatMessage
	 *            Chat Message object that is sent.<br>
	 * @param chatMessage
	 *            The preprocessed Chat Message. ChatMessage will be null if
	 *            <code>error</code> is not null.<br>
	 * @param context
	 *            The metadata returned from API responses.<br>
	 * @param error
	 *            GalnofenException if error is encountered
	 */
	public void onSendChatMessage(ChatMessage sentChatMessage,
								  ChatMessage chatMessage,
								  CallbackContext context,
								  GalnofenException error);

}
