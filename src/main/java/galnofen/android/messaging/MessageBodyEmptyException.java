/*
 * A distinct MessageInvalidException subtype that callers can catch separately; its constructors
 * forward the detail message and optional cause.
 */
package galnofen.android.messaging;

public class MessageBodyEmptyException extends MessageInvalidException {

	protected MessageBodyEmptyException(String detailMessage) {
		super(detailMessage);
	}

	protected MessageBodyEmptyException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

}
