/*
 * Sits under MessageSendException, so send-failure handlers also receive it; its constructors
 * forward the message and optional cause.
 */
package galnofen.android.messaging;

public class MessageResendException extends MessageSendException {

	protected MessageResendException(String detailMessage) {
		super(detailMessage);
	}

	protected MessageResendException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

}
