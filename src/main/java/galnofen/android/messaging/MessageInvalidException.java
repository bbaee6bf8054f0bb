/*
 * The parent of the MessageException subtypes shown here for bad message content; its constructors
 * forward the detail message and cause.
 */
package galnofen.android.messaging;

public class MessageInvalidException extends MessageException {

	protected MessageInvalidException(String detailMessage) {
		super(detailMessage);
	}

	protected MessageInvalidException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

}
