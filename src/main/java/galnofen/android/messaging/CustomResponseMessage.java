/*
 * Represents a response message with an arbitrary JSON body. It also records, from the message
 * data, the acknowledgment type of the request it replies to. The acknowledgment factory passed in
 * at construction builds the stored acknowledgment when the base class asks for it.
 * sendAcknowledgment starts a send command with a caller-chosen type.
 */
package galnofen.android.messaging;

import galnofen.android.impl.GalnofenInternal;
import galnofen.android.messaging.impl.assembler.AcknowledgmentFactory;

import org.json.JSONObject;

/**
 * Defines Custom Response Message.
 */
public class CustomResponseMessage extends Message<CustomResponseAcknowledgment> {

	private final AcknowledgmentFactory<CustomResponseMessage, CustomResponseAcknowledgment> acknowledgmentFactory;
	/**
	 * The request's acknowledgment type, which is separate from any acknowledgment of this
	 * response itself.
	 */
	private final String ackType;

	public CustomResponseMessage(JSONObject data, SourceAddress source, TargetAddress target,
			AcknowledgmentFactory<CustomResponseMessage, CustomResponseAcknowledgment> acknowledgmentFactory)
					throws Exception {

		super(data, source, target);
		this.acknowledgmentFactory = acknowledgmentFactory;
		// Reads orgackty from the top-level data, not the body; when the key is absent, optString
		// falls back to Read.
		ackType = data.optString("orgackty", Acknowledgment.AcknowledgmentType.Read);
	}

	@Override
	protected CustomResponseAcknowledgment getAcknowledgmentFromDisk() {
		// Passes this response so the factory can tie the acknowledgment it builds back to it.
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
	 * Get the Request Acknowledgment Type.
	 */
	public String getRequestAcknowledgmentType() {
		return ackType;
	}

	/**
	 * Send to respective source an acknowledgment
	 * 
	 * @return SendCustomResponseAcknowledgmentCommand
	 */
	public SendCustomResponseAcknowledgmentCommand sendAcknowledgment(final String acknowledgmentType) {
		// The type is forwarded unchanged and is independent of getRequestAcknowledgmentType.
		return new SendCustomResponseAcknowledgmentCommand(GalnofenInternal.getInstance(), this, acknowledgmentType);
	}
}
