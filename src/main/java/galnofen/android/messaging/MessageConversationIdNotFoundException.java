/*
 * A MessageInvalidException subtype, so a handler for MessageInvalidException also catches it; its
 * constructors forward the detail message and optional cause.
 */
package galnofen.android.messaging;

public class MessageConversationIdNotFoundException extends MessageInvalidException {

	protected MessageConversationIdNotFoundException(String detailMessage) {
		super(detailMessage);
	}

	protected MessageConversationIdNotFoundException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

}
