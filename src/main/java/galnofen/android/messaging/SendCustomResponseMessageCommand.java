package galnofen.android.messaging;

import galnofen.android.impl.GalnofenInternal;
import galnofen.android.messaging.impl.BaseSendMessageCommand;

import org.json.JSONObject;

/**
 * <p>
 * A command used to send a CustomResponseMessage.
 * </p>
 *
 * <p>
 * A command is re-usable and can be used to send multiple messages.
 * </p>
 */
public class SendCustomResponseMessageCommand extends
		BaseSendMessageCommand<SendCustomResponseMessageCommand, CustomResponseMessage> {

	protected SendCustomResponseMessageCommand(GalnofenInternal galnofen, SendableAddress targetAddress,
			JSONObject body) {
		super(galnofen, targetAddress);
		super.setBody(body);
	}

	@Override
	public JSONObject getBody() {
		return super.getBody();
	}

	@Override
	protected String getMessageType() {
		return "rpu";
	}

}
