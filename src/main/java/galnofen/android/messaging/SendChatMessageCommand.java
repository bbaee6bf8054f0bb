package galnofen.android.messaging;

import galnofen.android.impl.GalnofenInternal;
import galnofen.android.messaging.impl.BaseSendMessageCommand;

import org.json.JSONObject;

/**
 * <p>
 * A command used to send an ChatMessage.
 * </p>
 *
 * <p>
 * A command is re-usable and can be used to send multiple messages.
 * </p>
 */
public class SendChatMessageCommand extends
		BaseSendMessageCommand<SendChatMessageCommand, ChatMessage> {

	protected SendChatMessageCommand(GalnofenInternal galnofen, SendableAddress targetAddress, String text) {
		super(galnofen, targetAddress);
		// Stores the constructor's text through the base setter before any send with this command.
		super.setText(text);
	}

	@Override
	protected String getMessageType() {
		// Code "i" marks chat messages; the chat acknowledgment code "a:i" builds on it.
		return "i";
	}

	@Override
	public String getText() {
		return super.getText();
	}

	@Override
	public SendChatMessageCommand setCargo(JSONObject cargo) {
		return super.setCargo(cargo);
	}

	@Override
	public JSONObject getCargo() {
		return super.getCargo();
	}

}
