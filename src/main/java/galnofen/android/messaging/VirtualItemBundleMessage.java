/*
 * Wraps a received message that carries a virtual item bundle next to its JSON payload. The text
 * and cargo accessors read fields under the payload's "body" object. The acknowledgment is rebuilt
 * through the factory injected at construction, and sendAcknowledgment builds a command bound to
 * the shared GalnofenInternal instance.
 */
package galnofen.android.messaging;

import galnofen.android.impl.CargoSupport;
import galnofen.android.impl.GalnofenInternal;
import galnofen.android.impl.TextSupport;
import galnofen.android.impl.util.JsonHelper;
import galnofen.android.impl.util.Logger;
import galnofen.android.messaging.impl.assembler.AcknowledgmentFactory;
import galnofen.android.virtualitem.VirtualItemBundle;

import org.json.JSONObject;

public class VirtualItemBundleMessage extends Message<VirtualItemBundleAcknowledgment> implements TextSupport, CargoSupport {
	private static Logger LOGGER=new Logger(VirtualItemBundleMessage.class); 
	
	/**
	 * Supplied by the caller. getAcknowledgmentFromDisk uses it to turn this message back into its
	 * acknowledgment.
	 */
	private final AcknowledgmentFactory<VirtualItemBundleMessage, VirtualItemBundleAcknowledgment> acknowledgmentFactory;
	private final VirtualItemBundle virtualItemBundle;
	public VirtualItemBundleMessage( JSONObject data, SourceAddress source, TargetAddress target,
			AcknowledgmentFactory<VirtualItemBundleMessage, VirtualItemBundleAcknowledgment> acknowledgmentFactory, VirtualItemBundle virtualItemBundle) throws Exception {
		super(data, source, target);
		this.acknowledgmentFactory=acknowledgmentFactory;
		this.virtualItemBundle = virtualItemBundle;
	}

	public VirtualItemBundle getVirtualItemBundle() {
	    return virtualItemBundle;
	}
	
	@Override
	public String getText() {
		// Reads body.text from the message data through a JsonHelper traversal.
		return JsonHelper.traverse(getData(), "body", "text").asString();
	}

	@Override
	public String getText(String defaultString) {
	    // Uses the same body.text path as getText(), but passes defaultString to the traversal as
	    // its fallback value.
	    return JsonHelper.traverse(getData(), "body", "text").asString(defaultString);
	}

	@Override
	public JSONObject getCargo() {
		// A fresh empty JSONObject is passed as the fallback, so callers that change the result
		// never share one instance.
		return JsonHelper.traverse(getData(), "body", "cargo").asJSONObject(new JSONObject());
	}

	public SendVirtualItemBundleAcknowledgmentCommand sendAcknowledgment() {
		// Builds a command bound to this message and to the shared internal instance.
		return new SendVirtualItemBundleAcknowledgmentCommand(GalnofenInternal.getInstance(), this);
	}

    @Override
    protected VirtualItemBundleAcknowledgment getAcknowledgmentFromDisk() {
        // Delegates to the injected factory and passes this message as the one being acknowledged.
        return acknowledgmentFactory.createAcknowledgment(this);
	}
}
