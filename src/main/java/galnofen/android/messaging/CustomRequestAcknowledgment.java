/*
 * Wraps acknowledgment JSON data and the CustomRequestMessage it answers; the type and cargo are
 * read by the Acknowledgment base.
 */
package galnofen.android.messaging;

import org.json.JSONObject;

/**
 * Defines Custom Request Acknowledgment.
 */
public class CustomRequestAcknowledgment extends Acknowledgment<CustomRequestMessage> {

	public CustomRequestAcknowledgment(JSONObject data, CustomRequestMessage customRequestMessage) throws Exception {

		super(data, customRequestMessage);
	}
}
