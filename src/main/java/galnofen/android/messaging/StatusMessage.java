/*
 * A status message whose acknowledgment is produced on demand by an injected factory instead of
 * being parsed here.
 */
package galnofen.android.messaging;

import galnofen.android.messaging.impl.assembler.AcknowledgmentFactory;

import org.json.JSONObject;

/**
 * Defines Status Message.
 */
public class StatusMessage extends Message<StatusAcknowledgment> {

	private final AcknowledgmentFactory<StatusMessage, StatusAcknowledgment> acknowledgmentFactory;

	public StatusMessage(JSONObject data, SourceAddress source, TargetAddress target,
			AcknowledgmentFactory<StatusMessage, StatusAcknowledgment> acknowledgmentFactory) throws Exception {
		super(data, source, target);
		this.acknowledgmentFactory = acknowledgmentFactory;
	}

	@Override
	protected StatusAcknowledgment getAcknowledgmentFromDisk() {
		// Passes this message to the factory, so each call returns whatever the factory creates
		// for it.
		return acknowledgmentFactory.createAcknowledgment(this);
	}
}
