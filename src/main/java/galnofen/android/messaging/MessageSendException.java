/*
 * A MessageException subtype and the parent of MessageResendException; its constructors forward
 * the detail message and optional cause.
 */
package galnofen.android.messaging;

public class MessageSendException extends MessageException {

	protected MessageSendException(String detailMessage) {
		super(detailMessage);
	}

	protected MessageSendException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

}
