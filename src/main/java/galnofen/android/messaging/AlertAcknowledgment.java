/*
 * Wraps acknowledgment JSON data and the AlertMessage it answers; the Acknowledgment base reads
 * the type and cargo.
 */
package galnofen.android.messaging;

import org.json.JSONObject;

/**
 * Defines Alert Acknowledgment.
 */
public class AlertAcknowledgment extends Acknowledgment<AlertMessage> {

	public AlertAcknowledgment(JSONObject data, AlertMessage message) throws Exception {
		super(data, message);
	}
}
