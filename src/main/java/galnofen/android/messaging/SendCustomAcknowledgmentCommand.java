package galnofen.android.messaging;

import galnofen.android.impl.GalnofenInternal;
import galnofen.android.messaging.impl.BaseSendAcknowledgmentCommand;

import org.json.JSONObject;

/**
 * <p>
 * A command used to send a CustomAcknowledgment
 * </p>
 *
 * <p>
 * Once configured, a command is re-usable to send many CustomAcknowledgments
 * </p>
 */
public class SendCustomAcknowledgmentCommand extends
		BaseSendAcknowledgmentCommand<SendCustomAcknowledgmentCommand, CustomMessage, CustomAcknowledgment> {

	protected SendCustomAcknowledgmentCommand(GalnofenInternal galnofen, CustomMessage message,
			String acknowledgmentType) {
		// Unlike alert and chat acknowledgments, the type comes from the caller instead of being
		// fixed to "read".
		super(galnofen, message, acknowledgmentType);
	}

	@Override
	protected String getMessageType() {
		// The code is "a:" followed by the custom message code "u".
		return "a:u";
	}

	@Override
	public SendCustomAcknowledgmentCommand setCargo(JSONObject cargo) {
		return super.setCargo(cargo);
	}

}
