/*
 * A MessageInvalidException subtype, so a catch for MessageInvalidException also covers it; its
 * constructors only pass the detail message and cause upward.
 */
package galnofen.android.messaging;

public class MessageSourceIdNotFoundException extends MessageInvalidException {

	protected MessageSourceIdNotFoundException(String detailMessage) {
		super(detailMessage);
	}

	protected MessageSourceIdNotFoundException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

}
