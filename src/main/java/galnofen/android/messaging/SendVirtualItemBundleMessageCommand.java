/*
 * Sends a virtual item bundle as a message of type "c". The bundle is fixed at construction, and
 * build() turns it into a "products" array in the message body, with one entry per item holding
 * its id and quantity.
 */
package galnofen.android.messaging;

import galnofen.android.impl.GalnofenInternal;
import galnofen.android.messaging.impl.BaseSendMessageCommand;
import galnofen.android.virtualitem.VirtualItemAndQuantity;
import galnofen.android.virtualitem.VirtualItemBundle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 * A command used to send a VirtualItemBundleMessage.
 * </p>
 *
 * <p>
 * A command is re-usable and can be used to send multiple messages.
 * </p>
 */
public class SendVirtualItemBundleMessageCommand extends
		BaseSendMessageCommand<SendVirtualItemBundleMessageCommand, VirtualItemBundleMessage> {

	private final VirtualItemBundle virtualItemBundle;

	protected SendVirtualItemBundleMessageCommand(GalnofenInternal galnofen, SendableAddress targetAddress,
			VirtualItemBundle virtualItemBundle) {
		super(galnofen, targetAddress);
		this.virtualItemBundle = virtualItemBundle;
		hasNull("virtualItemBundle", virtualItemBundle);
	}

	public VirtualItemBundle getVirtualItemBundle() {
		return virtualItemBundle;
	}

	@Override
	public SendVirtualItemBundleMessageCommand setCargo(JSONObject cargo) {
		return super.setCargo(cargo);
	}

	@Override
	public JSONObject getCargo() {
		return super.getCargo();
	}

	@Override
	protected void build() {
		// With no bundle, the body is left without a products array.
		if (virtualItemBundle == null) {
			return;
		}
		try {
			JSONArray products = new JSONArray();
			// For example, a bundle of 2 of item "gem" becomes one entry with productId "gem" and
			// qty 2.
			for (VirtualItemAndQuantity itemAndQuantity : virtualItemBundle.getVirtualItemAndQuantities()) {
				JSONObject product = new JSONObject();
				product.put("productId", itemAndQuantity.getVirtualItem().getVirtualItemId());
				product.put("qty", itemAndQuantity.getQuantity());
				products.put(product);
			}
			// This puts the array into the object returned by getBody() and replaces any earlier
			// "products" key. A JSON error while building is logged, and no products array is
			// written.
			getBody().put("products", products);
		} catch (JSONException e) {
			LOGGER.e(e);
		}
	}

	@Override
	protected String getMessageType() {
		return "c";
	}

}
