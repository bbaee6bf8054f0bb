package galnofen.android.messaging;

import galnofen.android.impl.GalnofenInternal;
import galnofen.android.messaging.impl.BaseSendAcknowledgmentCommand;

import org.json.JSONObject;

/**
 * <p>
 * A command used to send an AlertAcknowledgment
 * </p>
 *
 * <p>
 * Once configured, a command is re-usable to send many AlertAcknowledgments
 * </p>
 */
public class SendAlertAcknowledgmentCommand extends
		BaseSendAcknowledgmentCommand<SendAlertAcknowledgmentCommand, AlertMessage, AlertAcknowledgment> {

	protected SendAlertAcknowledgmentCommand(GalnofenInternal galnofen, AlertMessage message) {
		// The acknowledgment type is fixed to "read"; unlike custom acknowledgments, callers
		// cannot choose another type.
		super(galnofen, message, "read");
	}

	@Override
	protected String getMessageType() {
		// The code is "a:" followed by the alert message code "t".
		return "a:t";
	}

	@Override
	public SendAlertAcknowledgmentCommand setCargo(JSONObject cargo) {
		return super.setCargo(cargo);
	}

	@Override
	public JSONObject getCargo() {
		return super.getCargo();
	}

}
