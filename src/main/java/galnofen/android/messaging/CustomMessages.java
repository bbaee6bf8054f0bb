package galnofen.android.messaging;

import galnofen.android.impl.GalnofenInternal;

import org.json.JSONObject;

/**
 * Send, Find CustomMessage.
 */
public class CustomMessages {

	/**
	 * Send a CustomMessage to respective target.
	 * 
	 * @param targetAddress
	 *            - Target Address you want to send to.
	 * @param body
	 *            - Body of the Message.
	 */
	public static SendCustomMessageCommand send(final SendableAddress targetAddress, final JSONObject body) {
		// Takes a JSONObject body instead of text, unlike the Alert and Chat senders. A new
		// command is built per call.
		return new SendCustomMessageCommand(GalnofenInternal.getInstance(), targetAddress, body);
	}

	/**
	 * Find CustomMessages.
	 */
	public static FindCustomMessagesCommand find() {
		// A new find command per call, with no filters set yet.
		return new FindCustomMessagesCommand(GalnofenInternal.getInstance());
	}
}
