/*
 * Specializes the base find command for one message kind by handing up its callback class and
 * returning a fixed type code.
 */
package galnofen.android.messaging;

import galnofen.android.impl.GalnofenInternal;
import galnofen.android.messaging.impl.BaseFindMessageCommand;

public class FindVirtualItemBundleMessagesCommand extends
		BaseFindMessageCommand<FindVirtualItemBundleMessagesCommand, FindVirtualItemBundleMessagesCallback> {

	/**
	 * Protected, so only same-package or subclass code can create it.
	 */
	protected FindVirtualItemBundleMessagesCommand(GalnofenInternal galnofen) {
		super(galnofen, FindVirtualItemBundleMessagesCallback.class);
	}

	@Override
	protected String getMessageType() {
		return "c";
	}

}
