/*
 * A direct MessageException subtype kept apart from the send, sync and invalid branches; its
 * constructors only forward their arguments.
 */
package galnofen.android.messaging;

public class MessageHandlingException extends MessageException {

	protected MessageHandlingException(String detailMessage) {
		super(detailMessage);
	}

	protected MessageHandlingException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

}
