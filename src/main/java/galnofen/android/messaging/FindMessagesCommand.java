/*
 * Finds messages of every kind through the shared find-command base. Results come back as plain
 * Message objects through FindMessagesCallback, and "unknown" is passed as the type code.
 */
package galnofen.android.messaging;

import galnofen.android.impl.GalnofenInternal;
import galnofen.android.messaging.impl.BaseFindMessageCommand;

/**
 * Find all Messages without filtering any field.
 */
public class FindMessagesCommand extends BaseFindMessageCommand<FindMessagesCommand, FindMessagesCallback> {

	protected FindMessagesCommand(final GalnofenInternal galnofen) {
		super(galnofen, FindMessagesCallback.class);
	}

	@Override
	protected String getMessageType() {
		return "unknown";
	}

}
