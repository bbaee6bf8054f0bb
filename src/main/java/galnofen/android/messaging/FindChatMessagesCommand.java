/*
 * Finds chat messages through the shared find-command base. Only its callback type and the code
 * from getMessageType set it apart from the sibling find commands.
 */
package galnofen.android.messaging;

import galnofen.android.impl.GalnofenInternal;
import galnofen.android.messaging.impl.BaseFindMessageCommand;

/**
 * Find ChatMessages.
 */
public class FindChatMessagesCommand extends BaseFindMessageCommand<FindChatMessagesCommand, FindChatMessagesCallback> {

	protected FindChatMessagesCommand(final GalnofenInternal galnofen) {
		super(galnofen, FindChatMessagesCallback.class);
	}

	@Override
	protected String getMessageType() {
		return "i";
	}

}
