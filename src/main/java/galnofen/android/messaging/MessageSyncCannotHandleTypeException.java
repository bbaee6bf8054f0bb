/*
 * Extends MessageSyncException, so sync handlers also catch it; its protected constructors forward
 * the detail message and optional cause.
 */
package galnofen.android.messaging;

public class MessageSyncCannotHandleTypeException extends MessageSyncException {

	protected MessageSyncCannotHandleTypeException(String detailMessage) {
		super(detailMessage);
	}

	protected MessageSyncCannotHandleTypeException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

}
