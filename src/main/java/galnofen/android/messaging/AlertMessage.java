package galnofen.android.messaging;

import galnofen.android.impl.CargoSupport;
import galnofen.android.impl.GalnofenInternal;
import galnofen.android.impl.TextSupport;
import galnofen.android.messaging.impl.assembler.AcknowledgmentFactory;

import org.json.JSONObject;

/**
 * Defines Alert Message.
 */
public class AlertMessage extends Message<AlertAcknowledgment> implements TextSupport, CargoSupport {

	private final AcknowledgmentFactory<AlertMessage, AlertAcknowledgment> acknowledgmentFactory;

	/**
	 * The factory is only stored here; it is first used when an acknowledgment is requested.
	 */
	public AlertMessage(JSONObject data, SourceAddress source, TargetAddress target,
			AcknowledgmentFactory<AlertMessage, AlertAcknowledgment> acknowledgmentFactory) throws Exception {
		super(data, source, target);
		this.acknowledgmentFactory = acknowledgmentFactory;
	}

	/**
	 * Delegates to the injected factory and passes this message, so the acknowledgment is tied to
	 * it.
	 */
	@Override
	protected AlertAcknowledgment getAcknowledgmentFromDisk() {
		return acknowledgmentFactory.createAcknowledgment(this);
	}

	/**
	 * Get text for this Message.
	 */
	@Override
	public String getText() {
		// Uses the inherited text lookup unchanged.
		return super.getText();
	}

	/**
	 * Get text for this Message.
	 * 
	 * @param defaultString
	 *            return default string if no text found
	 */
	@Override
	public String getText(final String defaultString) {
		return super.getText(defaultString);
	}

	/**
	 * Get custom data attached to this Message.
	 * 
	 * @return cargo
	 */
	@Override
	public JSONObject getCargo() {
		return super.getCargo();
	}

	/**
	 * Send to respective source an acknowledgment.
	 * 
	 * @return SendAlertAcknowledgmentCommand
	 */
	public SendAlertAcknowledgmentCommand sendAcknowledgment() {
		// Each call returns a new command bound to the shared GalnofenInternal instance and this
		// message.
		return new SendAlertAcknowledgmentCommand(GalnofenInternal.getInstance(), this);
	}
}
