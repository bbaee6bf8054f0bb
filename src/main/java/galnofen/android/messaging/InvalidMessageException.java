/*
 * A MessageException subtype separate from MessageInvalidException; its constructors only forward
 * the detail message and optional cause.
 */
package galnofen.android.messaging;

public class InvalidMessageException extends MessageException {

	protected InvalidMessageException(String detailMessage) {
		super(detailMessage);
	}

	protected InvalidMessageException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

}
