/*
 * Lies under MessageInvalidException and MessageException for layered catching; its protected
 * constructors pass the detail message and optional cause upward.
 */
package galnofen.android.messaging;

public class MessageTargetIdNotFoundException extends MessageInvalidException {

	protected MessageTargetIdNotFoundException(String detailMessage) {
		super(detailMessage);
	}

	protected MessageTargetIdNotFoundException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

}
