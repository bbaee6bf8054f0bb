/*
 * A MessageInvalidException subtype; catching MessageInvalidException or MessageException also
 * catches it, and its constructors only forward their arguments.
 */
package galnofen.android.messaging;

public class MessageParamNullException extends MessageInvalidException {

	protected MessageParamNullException(String detailMessage) {
		super(detailMessage);
	}

	protected MessageParamNullException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

}
