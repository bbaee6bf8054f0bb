/*
 * Finds custom messages through the shared find-command base. It differs from its siblings only by
 * callback type and by the type code returned from getMessageType.
 */
package galnofen.android.messaging;

import galnofen.android.impl.GalnofenInternal;
import galnofen.android.messaging.impl.BaseFindMessageCommand;

/**
 * Find CustomMessages.
 */
public class FindCustomMessagesCommand
		extends BaseFindMessageCommand<FindCustomMessagesCommand, FindCustomMessagesCallback> {

	protected FindCustomMessagesCommand(final GalnofenInternal galnofen) {
		super(galnofen, FindCustomMessagesCallback.class);
	}

	@Override
	protected String getMessageType() {
		return "u";
	}

}
