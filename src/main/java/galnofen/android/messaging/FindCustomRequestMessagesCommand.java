/*
 * Finds custom request messages through the shared find-command base. The subclass supplies only
 * its callback class and the fixed type code returned from getMessageType, and the base does the
 * rest.
 */
package galnofen.android.messaging;

import galnofen.android.impl.GalnofenInternal;
import galnofen.android.messaging.impl.BaseFindMessageCommand;

/**
 * Find CustomRequestMessages.
 */
public class FindCustomRequestMessagesCommand
		extends BaseFindMessageCommand<FindCustomRequestMessagesCommand, FindCustomRequestMessagesCallback> {

	protected FindCustomRequestMessagesCommand(final GalnofenInternal galnofen) {
		super(galnofen, FindCustomRequestMessagesCallback.class);
	}

	@Override
	protected String getMessageType() {
		return "rqu";
	}

}
