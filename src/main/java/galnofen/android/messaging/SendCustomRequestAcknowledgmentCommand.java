package galnofen.android.messaging;

import galnofen.android.impl.GalnofenInternal;
import galnofen.android.messaging.impl.BaseSendAcknowledgmentCommand;

import org.json.JSONObject;

/**
 * <p>
 * A command used to send a CustomRequestAcknowledgment
 * </p>
 *
 * <p>
 * Once configured, a command is re-usable to send many CustomRequestAcknowledgments
 * </p>
 */
public class SendCustomRequestAcknowledgmentCommand extends
		BaseSendAcknowledgmentCommand<SendCustomRequestAcknowledgmentCommand, CustomRequestMessage, CustomRequestAcknowledgment> {

	protected SendCustomRequestAcknowledgmentCommand(GalnofenInternal galnofen, CustomRequestMessage message,
			String acknowledgmentType) {
		super(galnofen, message, acknowledgmentType);
	}

	@Override
	protected String getMessageType() {
		return "a:rqu";
	}

	@Override
	public SendCustomRequestAcknowledgmentCommand setCargo(JSONObject cargo) {
		return super.setCargo(cargo);
	}

}
