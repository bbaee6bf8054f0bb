/*
 * Represents a request message that carries an arbitrary JSON body, built from message data plus
 * its source and target addresses. The acknowledgment factory passed in at construction builds the
 * stored acknowledgment when the base class asks for it. sendAcknowledgment starts a send command
 * carrying a caller-chosen acknowledgment type, such as accept or decline.
 */
package galnofen.android.messaging;

import galnofen.android.impl.GalnofenInternal;
import galnofen.android.messaging.impl.assembler.AcknowledgmentFactory;

import org.json.JSONObject;

/**
 * Defines Custom Request Message.
 */
public class CustomRequestMessage extends Message<CustomRequestAcknowledgment> {

	private final AcknowledgmentFactory<CustomRequestMessage, CustomRequestAcknowledgment> acknowledgmentFactory;

	public CustomRequestMessage(JSONObject data, SourceAddress source, TargetAddress target,
			AcknowledgmentFactory<CustomRequestMessage, CustomRequestAcknowledgment> acknowledgmentFactory)
					throws Exception {

		super(data, source, target);
		this.acknowledgmentFactory = acknowledgmentFactory;
	}

	@Override
	protected CustomRequestAcknowledgment getAcknowledgmentFromDisk() {
		// Passes this message so the factory can tie the acknowledgment it builds back to this
		// request.
		return acknowledgmentFactory.createAcknowledgment(this);
	}

	/**
	 * Get body sent with this message.
	 */
	@Override
	public JSONObject getBody() {
		return super.getBody();
	}

	/**
	 * Send to respective source an acknowledgment
	 * 
	 * @return SendCustomRequestAcknowledgmentCommand
	 */
	public SendCustomRequestAcknowledgmentCommand sendAcknowledgment(final String acknowledgmentType) {
		// The acknowledgment type is forwarded unchanged; nothing here limits it to the
		// AcknowledgmentType constants.
		return new SendCustomRequestAcknowledgmentCommand(GalnofenInternal.getInstance(), this, acknowledgmentType);
	}
}
