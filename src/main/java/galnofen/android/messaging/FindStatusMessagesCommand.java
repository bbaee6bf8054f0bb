/*
 * Finds status messages through the shared find-command base. It differs from the sibling find
 * commands only in its callback type and in the code returned from getMessageType.
 */
package galnofen.android.messaging;

import galnofen.android.impl.GalnofenInternal;
import galnofen.android.messaging.impl.BaseFindMessageCommand;

/**
 * Find StatusMessages.
 */
public class FindStatusMessagesCommand
		extends BaseFindMessageCommand<FindStatusMessagesCommand, FindStatusMessagesCallback> {

	protected FindStatusMessagesCommand(final GalnofenInternal galnofen) {
		super(galnofen, FindStatusMessagesCallback.class);
	}

	@Override
	protected String getMessageType() {
		return "n";
	}

}
