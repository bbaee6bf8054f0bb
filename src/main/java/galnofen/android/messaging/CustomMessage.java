/*
 * Represents a message whose content is an arbitrary JSON body rather than text, built from
 * message data plus its source and target addresses. The acknowledgment factory passed in at
 * construction supplies the stored acknowledgment when the base class asks for it.
 * sendAcknowledgment builds a send command with a caller-chosen type.
 */
package galnofen.android.messaging;

import galnofen.android.impl.GalnofenInternal;
import galnofen.android.messaging.impl.assembler.AcknowledgmentFactory;

import org.json.JSONObject;

/**
 * Defines generic Message.
 */
public class CustomMessage extends Message<CustomAcknowledgment> {

	private final AcknowledgmentFactory<CustomMessage, CustomAcknowledgment> acknowledgmentFactory;

	public CustomMessage(JSONObject data, SourceAddress source, TargetAddress target,
			AcknowledgmentFactory<CustomMessage, CustomAcknowledgment> acknowledgmentFactory) throws Exception {
		super(data, source, target);
		this.acknowledgmentFactory = acknowledgmentFactory;
	}

	@Override
	protected CustomAcknowledgment getAcknowledgmentFromDisk() {
		// Passes this message so the factory can tie the acknowledgment it builds back to the
		// message it answers.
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
	 * @return SendCustomAcknowledgmentCommand
	 */
	public SendCustomAcknowledgmentCommand sendAcknowledgment(final String acknowledgmentType) {
		// The type string goes through as given; AcknowledgmentType offers read, accept and
		// decline, but nothing here checks the value.
		return new SendCustomAcknowledgmentCommand(GalnofenInternal.getInstance(), this, acknowledgmentType);
	}
}
