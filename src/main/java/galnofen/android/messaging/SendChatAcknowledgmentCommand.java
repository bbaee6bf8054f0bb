package galnofen.android.messaging;

import galnofen.android.impl.GalnofenInternal;
import galnofen.android.messaging.impl.BaseSendAcknowledgmentCommand;

import org.json.JSONObject;

/**
 * <p>
 * A command used to send a ChatAcknowledgment
 * </p>
 *
 * <p>
 * Once configured, a command is re-usable to send many ChatAcknowledgments
 * </p>
 */
public class SendChatAcknowledgmentCommand extends
		BaseSendAcknowledgmentCommand<SendChatAcknowledgmentCommand, ChatMessage, ChatAcknowledgment> {

	protected SendChatAcknowledgmentCommand(GalnofenInternal galnofen, ChatMessage message) {
		// The acknowledgment type is fixed to "read"; unlike custom acknowledgments, callers
		// cannot choose another type.
		super(galnofen, message, "read");
	}

	@Override
	protected String getMessageType() {
		// The code is "a:" followed by the chat message code "i".
		return "a:i";
	}

	@Override
	public SendChatAcknowledgmentCommand setCargo(JSONObject cargo) {
		return super.setCargo(cargo);
	}

	@Override
	public JSONObject getCargo() {
		return super.getCargo();
	}

}
