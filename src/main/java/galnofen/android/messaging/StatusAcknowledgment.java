/*
 * An acknowledgment tied to a StatusMessage, built from JSON data together with that message.
 */
package galnofen.android.messaging;

import org.json.JSONObject;

/**
 * Defines Status Acknowledgment.
 */
public class StatusAcknowledgment extends Acknowledgment<StatusMessage> {

	public StatusAcknowledgment(JSONObject data, StatusMessage message) throws Exception {
		super(data, message);
	}
}
