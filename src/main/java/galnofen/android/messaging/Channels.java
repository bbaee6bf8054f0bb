package galnofen.android.messaging;

import galnofen.android.impl.GalnofenInternal;

/**
 * Methods to work with channels.
 */
public class Channels {

	/**
	 * Fetches Channels that has this current install instance subscribed to.
	 * 
	 */
	public static FindChannelsCommand find() {
		// The command's constructor sends nothing; the request goes out only from execute().
		return new FindChannelsCommand(GalnofenInternal.getInstance());
	}
}
