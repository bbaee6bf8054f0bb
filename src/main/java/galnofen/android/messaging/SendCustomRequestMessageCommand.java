package galnofen.android.messaging;

import java.util.ArrayList;

import galnofen.android.impl.GalnofenInternal;
import galnofen.android.messaging.impl.BaseSendMessageCommand;

import org.json.JSONObject;

/**
 * <p>
 * A command used to send a CustomRequestMessage.
 * </p>
 *
 * <p>
 * When the request is acknowledged with one of the acknowledgment types set by
 * {@link #setAutoGenerateResponseMessageForAcknowledgmentTypes(String...)}, the
 * server answers the sender with a CustomResponseMessage.
 * </p>
 */
public class SendCustomRequestMessageCommand extends
		BaseSendMessageCommand<SendCustomRequestMessageCommand, CustomRequestMessage> {

	protected SendCustomRequestMessageCommand(GalnofenInternal galnofen, SendableAddress targetAddress,
			JSONObject body) {
		super(galnofen, targetAddress);
		super.setBody(body);
	}

	@Override
	public JSONObject getBody() {
		return super.getBody();
	}

	@Override
	public SendCustomRequestMessageCommand setAutoGenerateResponseMessageForAcknowledgmentTypes(
			String... acknowledgmentTypes) {
		return super.setAutoGenerateResponseMessageForAcknowledgmentTypes(acknowledgmentTypes);
	}

	@Override
	public SendCustomRequestMessageCommand addAutoGenerateResponseMessageForAcknowledgmentType(
			String acknowledgmentType) {
		return super.addAutoGenerateResponseMessageForAcknowledgmentType(acknowledgmentType);
	}

	@Override
	public ArrayList<String> getAutoGenerateResponseMessageForAcknowledgmentTypes() {
		return super.getAutoGenerateResponseMessageForAcknowledgmentTypes();
	}

	@Override
	protected String getMessageType() {
		return "rqu";
	}

}
