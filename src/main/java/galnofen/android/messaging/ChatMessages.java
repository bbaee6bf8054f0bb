package galnofen.android.messaging;

import galnofen.android.impl.GalnofenInternal;

/**
 * Send, Find Chat Messages.
 */
public class ChatMessages {

	/**
	 * Send a new Chat message.
	 * 
	 * @return SendChatMessageCommand
	 */
	public static SendChatMessageCommand send(final SendableAddress targetAddress, final String text) {
		// Each call builds a new command from the shared GalnofenInternal instance, the target and
		// the text.
		return new SendChatMessageCommand(GalnofenInternal.getInstance(), targetAddress, text);
	}

	/**
	 * Find Chat Messages
	 * 
	 * @return FindChatMessagesCommand
	 */
	public static FindChatMessagesCommand find() {
		// A new find command per call, with no filters set yet.
		return new FindChatMessagesCommand(GalnofenInternal.getInstance());
	}
}
