package galnofen.android.messaging;

import galnofen.android.impl.GalnofenInternal;

import org.json.JSONObject;

/**
 * Send, Find CustomRequestMessage.
 */
public class CustomRequestMessages {

	/**
	 * Send a CustomRequestMessage to respective target.
	 * 
	 * @param targetAddress
	 *            - Target Address you want to send to.
	 * @param body
	 *            - Body of the Message.
	 */
	public static SendCustomRequestMessageCommand send(final SendableAddress targetAddress, final JSONObject body) {
		// Takes a JSONObject body. Each call builds a new command from the shared GalnofenInternal
		// instance and the target.
		return new SendCustomRequestMessageCommand(GalnofenInternal.getInstance(), targetAddress, body);
	}

	/**
	 * Find CustomRequestMessages.
	 */
	public static FindCustomRequestMessagesCommand find() {
		// A new find command per call, with no filters set yet.
		return new FindCustomRequestMessagesCommand(GalnofenInternal.getInstance());
	}
}
