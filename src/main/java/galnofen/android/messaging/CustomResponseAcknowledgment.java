/*
 * Wraps acknowledgment JSON data and the CustomResponseMessage it answers; the type and cargo are
 * read by the Acknowledgment base.
 */
package galnofen.android.messaging;

import org.json.JSONObject;

/**
 * Defines Custom Response Acknowledgment.
 */
public class CustomResponseAcknowledgment extends Acknowledgment<CustomResponseMessage> {

	public CustomResponseAcknowledgment(JSONObject data, CustomResponseMessage customResponseMessage) throws Exception {

		super(data, customResponseMessage);
	}
}
