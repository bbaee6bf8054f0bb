package galnofen.android.messaging;

import galnofen.android.messaging.impl.MessagingBase;

import org.json.JSONObject;

/**
 * Defines an Acknowledgment.
 */
public abstract class Acknowledgment<M extends Message> extends MessagingBase {

	/**
	 * Plain string constants rather than an enum, so any ackty value in the data passes through
	 * unchanged, including values not listed here.
	 */
	public static class AcknowledgmentType {
		/**
		 * Represent normal read Acknowledgment.
		 */
		public static final String Read = "read";

		/**
		 * Represent accept Acknowledgment which can be used to accept an
		 * invitation (by parties involved in the invitation message).
		 */
		public static final String Accept = "accept";

		/**
		 * Represent decline Acknowledgment which can be used to decline an
		 * invitation (by parties involved in the invitation message).
		 */
		public static final String Decline = "decline";
	}

	private final M message;
	protected final String ackType;
	private final JSONObject cargo;

	protected Acknowledgment(final JSONObject data, final M message) throws Exception {

		super(data);

		this.message = message;
		// A missing ackty key falls back to Read, so the type is never absent.
		ackType = data.optString("ackty", AcknowledgmentType.Read);
		// Null when body has no cargo entry or that entry is not a JSON object.
		cargo = body.optJSONObject("cargo");
	}

	/**
	 * Get acknowledgment Id.
	 */
	public String getAcknowledgmentId() {
		return super.getId();
	}

	/**
	 * Get type of acknowledgment.
	 * 
	 * @return {@link AcknowledgmentType}
	 */
	public String getAcknowledgmentType() {
		return ackType;
	}

	/**
	 * Get Message that this Acknowledgment belongs to.
	 * 
	 * @return Message
	 */
	public M getMessage() {
		return message;
	}

	/**
	 * Get custom data sent with this Acknowledgment.
	 * 
	 * @return cargo
	 */
	public JSONObject getCargo() {
		return cargo;
	}
}
