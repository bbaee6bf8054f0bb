/*
 * Builds the JSON message for a virtual item bundle: the body holds qty, productId and cargo, and
 * the outer object holds "ty" set to "c", the body, and "src" set to the message box id.
 */
package galnofen.android.messaging.impl;

import org.json.JSONException;
import org.json.JSONObject;

public class VirtualItemBundleMessageFactory {
	public static JSONObject createVirtualItemBundleMessageJson(String productId, int qty, JSONObject cargo, String messageBoxId) {
		JSONObject messageToSend = new JSONObject();
		JSONObject bodyObj = new JSONObject();
		try {
			bodyObj.put("qty", qty);
			bodyObj.put("productId", productId);
			// A null cargo becomes an empty object, so receivers always find a "cargo" object in
			// the body.
			bodyObj.put("cargo", (cargo == null ? new JSONObject() : cargo));
			messageToSend.put("ty", "c");
			messageToSend.put("body", bodyObj);
			messageToSend.put("src", messageBoxId);
			return messageToSend;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Reached only when a put throws JSONException; the caller then gets null, not a partial
		// message.
		return null;
	}
}
