package galnofen.android.messaging;

import galnofen.android.impl.GalnofenInternal;
import galnofen.android.messaging.impl.BaseSendAcknowledgmentCommand;

import org.json.JSONObject;

/**
 * <p>
 * A command used to send a VirtualItemBundleAcknowledgment
 * </p>
 *
 * <p>
 * Once configured, a command is re-usable to send many VirtualItemBundleAcknowledgments
 * </p>
 */
public class SendVirtualItemBundleAcknowledgmentCommand extends
		BaseSendAcknowledgmentCommand<SendVirtualItemBundleAcknowledgmentCommand, VirtualItemBundleMessage, VirtualItemBundleAcknowledgment> {

	protected SendVirtualItemBundleAcknowledgmentCommand(GalnofenInternal galnofen, VirtualItemBundleMessage message) {
		super(galnofen, message, "read");
	}

	@Override
	protected String getMessageType() {
		return "a:c";
	}

	@Override
	public SendVirtualItemBundleAcknowledgmentCommand setCargo(JSONObject cargo) {
		return super.setCargo(cargo);
	}

}
