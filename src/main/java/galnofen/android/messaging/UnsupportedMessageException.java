/*
 * MessageException subclass; its protected constructors limit creation to this package and to
 * subclasses.
 */
package galnofen.android.messaging;

public class UnsupportedMessageException extends MessageException {

	protected UnsupportedMessageException(String detailMessage) {
		super(detailMessage);
	}

	protected UnsupportedMessageException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

}
