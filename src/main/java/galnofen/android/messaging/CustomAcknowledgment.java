/*
 * Wraps acknowledgment JSON data and the CustomMessage it answers; the type and cargo are read by
 * the Acknowledgment base.
 */
package galnofen.android.messaging;

import org.json.JSONObject;

/**
 * Defines Custom Acknowledgment.
 */
public class CustomAcknowledgment extends Acknowledgment<CustomMessage> {

	public CustomAcknowledgment(JSONObject data, CustomMessage customMessage) throws Exception {

		super(data, customMessage);
	}
}
