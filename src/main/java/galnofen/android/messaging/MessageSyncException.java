/*
 * A MessageException subtype that parents the two sync exceptions shown here; its constructors
 * forward the message and optional cause.
 */
package galnofen.android.messaging;

public class MessageSyncException extends MessageException {

	protected MessageSyncException(String detailMessage) {
		super(detailMessage);
	}

	protected MessageSyncException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

}
