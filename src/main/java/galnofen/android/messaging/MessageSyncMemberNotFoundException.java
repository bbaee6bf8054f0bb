/*
 * A MessageSyncException subtype that callers can catch on its own or through its parents; its
 * constructors forward the detail message and cause.
 */
package galnofen.android.messaging;

public class MessageSyncMemberNotFoundException extends MessageSyncException {

	protected MessageSyncMemberNotFoundException(String detailMessage) {
		super(detailMessage);
	}

	protected MessageSyncMemberNotFoundException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

}
