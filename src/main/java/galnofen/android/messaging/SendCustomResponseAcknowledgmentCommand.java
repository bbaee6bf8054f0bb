package galnofen.android.messaging;

import galnofen.android.impl.GalnofenInternal;
import galnofen.android.messaging.impl.BaseSendAcknowledgmentCommand;

import org.json.JSONObject;

/**
 * <p>
 * A command used to send a CustomResponseAcknowledgment
 * </p>
 *
 * <p>
 * Once configured, a command is re-usable to send many CustomResponseAcknowledgments
 * </p>
 */
public class SendCustomResponseAcknowledgmentCommand extends
		BaseSendAcknowledgmentCommand<SendCustomResponseAcknowledgmentCommand, CustomResponseMessage, CustomResponseAcknowledgment> {

	protected SendCustomResponseAcknowledgmentCommand(GalnofenInternal galnofen, CustomResponseMessage message,
			String acknowledgmentType) {
		super(galnofen, message, acknowledgmentType);
	}

	@Override
	protected String getMessageType() {
		return "a:rpu";
	}

	@Override
	public SendCustomResponseAcknowledgmentCommand setCargo(JSONObject cargo) {
		return super.setCargo(cargo);
	}

}
