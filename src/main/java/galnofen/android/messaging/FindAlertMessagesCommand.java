/*
 * Finds alert messages through the shared find-command base. It differs from the sibling find
 * commands only in its callback type and in the type code returned from getMessageType.
 */
package galnofen.android.messaging;

import galnofen.android.impl.GalnofenInternal;
import galnofen.android.messaging.impl.BaseFindMessageCommand;

/**
 * Find AlertMessages.
 */
public class FindAlertMessagesCommand extends BaseFindMessageCommand<FindAlertMessagesCommand, FindAlertMessagesCallback> {

	protected FindAlertMessagesCommand(final GalnofenInternal galnofen) {
		super(galnofen, FindAlertMessagesCallback.class);
	}

	@Override
	protected String getMessageType() {
		return "t";
	}

}
