/*
 * A MessageInvalidException subtype, distinguishable by type alone since it adds no fields; its
 * constructors forward the message and optional cause.
 */
package galnofen.android.messaging;

public class MessageTargetTypeNotFoundException extends MessageInvalidException {

	protected MessageTargetTypeNotFoundException(String detailMessage) {
		super(detailMessage);
	}

	protected MessageTargetTypeNotFoundException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

}
