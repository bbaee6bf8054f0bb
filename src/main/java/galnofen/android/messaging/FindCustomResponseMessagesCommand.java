/*
 * Finds custom response messages through the shared find-command base. The subclass supplies only
 * its callback class and the fixed type code returned from getMessageType, and the base does the
 * rest.
 */
package galnofen.android.messaging;

import galnofen.android.impl.GalnofenInternal;
import galnofen.android.messaging.impl.BaseFindMessageCommand;

/**
 * Find CustomResponseMessages.
 */
public class FindCustomResponseMessagesCommand
		extends BaseFindMessageCommand<FindCustomResponseMessagesCommand, FindCustomResponseMessagesCallback> {

	protected FindCustomResponseMessagesCommand(final GalnofenInternal galnofen) {
		super(galnofen, FindCustomResponseMessagesCallback.class);
	}

	@Override
	protected String getMessageType() {
		return "rpu";
	}

}
