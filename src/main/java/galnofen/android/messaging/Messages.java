package galnofen.android.messaging;

import galnofen.android.impl.GalnofenInternal;
import galnofen.android.impl.util.Logger;

public class Messages {
	private final static Logger LOGGER = new Logger(Messages.class);

	/**
	 * Initializes a new FindMessagesCommand instance.
	 * 
	 * @return FindMessagesCommand instance
	 */
	public static FindMessagesCommand find() {
		// Each call returns a new command bound to GalnofenInternal.getInstance(); commands are
		// not shared between calls.
		return new FindMessagesCommand(GalnofenInternal.getInstance());
	}
}
