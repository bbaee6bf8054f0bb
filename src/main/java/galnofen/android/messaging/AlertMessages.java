package galnofen.android.messaging;

import galnofen.android.impl.GalnofenInternal;

/**
 * Send, Find Alert Messages.
 */
public class AlertMessages {

	/**
	 * Send an Alert message to respective target
	 * 
	 * @param targetAddress
	 *            - Target address to send to.
	 * @param text
	 *            - Text of the Alert message.
	 */
	public static SendAlertMessageCommand send(final SendableAddress targetAddress, final String text) {
		// Each call builds a new command from the shared GalnofenInternal instance, the target and
		// the text.
		return new SendAlertMessageCommand(GalnofenInternal.getInstance(), targetAddress, text);
	}

	/**
	 * Find Alert Messages
	 */
	public static FindAlertMessagesCommand find() {
		// A new find command per call, with no filters set yet.
		return new FindAlertMessagesCommand(GalnofenInternal.getInstance());
	}
}
