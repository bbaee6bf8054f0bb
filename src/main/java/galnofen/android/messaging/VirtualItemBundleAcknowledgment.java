/*
 * Acknowledgment bound to a VirtualItemBundleMessage; the constructor hands the JSON data and the
 * message unchanged to Acknowledgment.
 */
package galnofen.android.messaging;

import org.json.JSONObject;

/**
 * Defines VirtualItemBundle Acknowledgment.
 */
public class VirtualItemBundleAcknowledgment extends Acknowledgment<VirtualItemBundleMessage> {

	public VirtualItemBundleAcknowledgment(JSONObject data, VirtualItemBundleMessage message) throws Exception {
		super(data, message);
	}
}
