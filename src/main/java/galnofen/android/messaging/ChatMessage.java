package galnofen.android.messaging;

import galnofen.android.impl.CargoSupport;
import galnofen.android.impl.GalnofenInternal;
import galnofen.android.impl.TextSupport;
import galnofen.android.messaging.impl.assembler.AcknowledgmentFactory;

import org.json.JSONObject;

/**
 * Defines Chat Message.
 */
public class ChatMessage extends Message<ChatAcknowledgment> implements TextSupport, CargoSupport {

	private final AcknowledgmentFactory<ChatMessage, ChatAcknowledgment> acknowledgmentFactory;

	/**
	 * The factory is only stored here; it is first used when an acknowledgment is requested.
	 */
	public ChatMessage(final JSONObject data, final SourceAddress source, final TargetAddress target,
			AcknowledgmentFactory<ChatMessage, ChatAcknowledgment> acknowledgmentFactory) throws Exception {
		super(data, source, target);
		this.acknowledgmentFactory = acknowledgmentFactory;
	}

	/**
	 * Delegates to the injected factory and passes this message, so the acknowledgment is tied to
	 * it.
	 */
	@Override
	protected ChatAcknowledgment getAcknowledgmentFromDisk() {
		return acknowledgmentFactory.createAcknowledgment(this);
	}

	/**
	 * Get text for this Message.
	 */
	@Override
	public String getText() {
		// Uses getTextInternal with a null default, unlike AlertMessage, which calls the inherited
		// getText.
		return super.getTextInternal(null);
	}

	/**
	 * Get text for this Message.
	 * 
	 * @param defaultString Return default string if no text found
	 */
	@Override
	public String getText(final String defaultString) {
		// The caller's default is passed straight to getTextInternal.
		return super.getTextInternal(defaultString);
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
	 * @return SendChatAcknowledgmentCommand
	 */
	public SendChatAcknowledgmentCommand sendAcknowledgment() {
		// Each call returns a new command bound to the shared GalnofenInternal instance and this
		// message.
		return new SendChatAcknowledgmentCommand(GalnofenInternal.getInstance(), this);
	}
}
