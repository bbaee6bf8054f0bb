package galnofen.android.messaging;

import galnofen.android.impl.GalnofenInternal;
import galnofen.android.messaging.impl.BaseSendMessageCommand;

import org.json.JSONObject;

/**
 * <p>
 * A command used to send an AlertMessage.
 * </p>
 *
 * <p>
 * A command is re-usable and can be used to send multiple messages.
 * </p>
 */
public class SendAlertMessageCommand extends
		BaseSendMessageCommand<SendAlertMessageCommand, AlertMessage> {

	protected SendAlertMessageCommand(GalnofenInternal galnofen, SendableAddress targetAddress, String text) {
		super(galnofen, targetAddress);
		// Stores the constructor's text through the base setter before any send with this command.
		super.setText(text);
	}

	@Override
	protected String getMessageType() {
		// Code "t" marks alert messages; the alert acknowledgment code "a:t" builds on it.
		return "t";
	}

	@Override
	public String getText() {
		return super.getText();
	}

	@Override
	public SendAlertMessageCommand setCargo(JSONObject cargo) {
		return super.setCargo(cargo);
	}

	@Override
	public JSONObject getCargo() {
		return super.getCargo();
	}

}
