package galnofen.android.messaging;

import java.lang.ref.WeakReference;

import galnofen.android.impl.Attachment;
import galnofen.android.impl.util.JsonHelper;
import galnofen.android.impl.util.Logger;
import galnofen.android.impl.util.StringInterpolation;
import galnofen.android.messaging.impl.MessagingBase;

import org.json.JSONObject;

/**
 * The base class for all message notifications
 */
public abstract class Message<A extends Acknowledgment> extends MessagingBase {
	protected final static Logger LOGGER = new Logger(Message.class);

	private final SourceAddress source;

	private final TargetAddress target;

	protected WeakReference<A> acknowledgment;

	protected final JSONObject cargo;

	protected final Attachment attachment;

	protected Message(JSONObject data, SourceAddress source, TargetAddress target) throws Exception {
		this(data, source, target, null);
	}

	protected Message(JSONObject data, SourceAddress source, TargetAddress target,
			A ack) throws Exception {
		super(data);

		// A null ack still gets a reference whose get() returns null, so the first
		// getAcknowledgment call reads from disk.
		this.acknowledgment = new WeakReference<A>(ack);

		this.source = source;
		this.target = target;
		// body is set by super(data), so this must follow it; optJSONObject yields null when
		// "cargo" is absent or not an object.
		this.cargo = body.optJSONObject("cargo");

		JSONObject att = JsonHelper.traverse(data, "attachment").asJSONObject();
		// The attachment is built only when data holds an "attachment" object; otherwise it stays
		// null.
		if (att != null) {
			String fileName = JsonHelper.traverse(att, "fileName").asString();
			String url = JsonHelper.traverse(att, "url").asString();
			String checksum = JsonHelper.traverse(att, "checksum").asString();
			JSONObject cargo = JsonHelper.traverse(att, "cargo").asJSONObject();
			this.attachment = new Attachment(fileName, url, checksum, cargo);
		} else {
			this.attachment = null;
		}
	}
	
	/**
	 * Gets the MessageId
	 * 
	 * @return The MessageId field
	 */
	public String getMessageId() {
		return super.getId();
	}

	/**
	 * Gets the SourceAddress for this Message.
	 * 
	 * @return The SourceAddress
	 */
	public SourceAddress getSource() {
		return source;
	}

	/**
	 * Gets the TargetAddress for this Message.
	 * 
	 * @return The TargetAddress
	 */
	public TargetAddress getTarget() {
		return target;
	}

	/**
	 * Gets the Acknowledgment for this Message.
	 * <p>
	 * The Acknowledgment could be null
	 * <p>
	 * A cached instance is returned if still available; otherwise the
	 * acknowledgment is reloaded from disk.
	 * 
	 * @return The Acknowledgment, or null
	 */
	public A getAcknowledgment() {
		A ack = acknowledgment.get();
		// Reloads when the cached ack was collected or never set; a null from disk leaves the next
		// call reading disk again.
		if (ack == null) {
			ack = getAcknowledgmentFromDisk();
			acknowledgment = new WeakReference<A>(ack);
		}
		return ack;
	}

	protected String getTextInternal(String defaultString) {
		return JsonHelper.traverse(data, "body", "text").asString(defaultString);
	}

	protected String getText() {
		return getText(null);
	}

	protected String getText(String defaultString) {
		JSONObject body = JsonHelper.traverse(data, "body").asJSONObject(
				new JSONObject());
		// Placeholders resolve from top-level and body fields together; "text" is dropped so the
		// template cannot substitute itself.
		JSONObject jsonWithOutTextField = JsonHelper.mergeJSONObject(data, body);
		jsonWithOutTextField.remove("text");
		StringInterpolation interpolation = new StringInterpolation(jsonWithOutTextField);
		return interpolation.interpolateString(getTextInternal(defaultString));
	}

	protected JSONObject getCargo() {
		return cargo;
	}

	protected abstract A getAcknowledgmentFromDisk();
}
