package galnofen.android.messaging;

import galnofen.android.impl.GalnofenInternal;

import org.json.JSONObject;

/**
 * Send, Find CustomResponseMessage.
 */
public class CustomResponseMessages {

	/**
	 * Send CustomResponseMessage to respective target.
	 * 
	 * @param targetAddress
	 *            - Target address you are sending to.
	 * @param body
	 *            - Body of the Message.
	 */
	public static SendCustomResponseMessageCommand send(final SendableAddress targetAddress, final JSONObject body) {
		// Takes a JSONObject body. Each call builds a new command from the shared GalnofenInternal
		// instance and the target.
		return new SendCustomResponseMessageCommand(GalnofenInternal.getInstance(), targetAddress, body);
	}

	/**
	 * Find CustomResponseMessages.
	 */
	public static FindCustomResponseMessagesCommand find() {
		// A new find command per call, with no filters set yet.
		return new FindCustomResponseMessagesCommand(GalnofenInternal.getInstance());
	}
}
