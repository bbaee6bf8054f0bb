package galnofen.android.messaging;

import galnofen.android.App;
import galnofen.android.messaging.impl.ChannelAddress;

/**
 * Defines ChannelTarget to be used as a TargetAddress or SendableAddress.
 */
public class ChannelTarget extends ChannelAddress<ChannelTarget> implements TargetAddress, SendableAddress {

	/**
	 * Leaves install id and app null; the three-argument form supplies them.
	 */
	public ChannelTarget(Channel channel) {
		super(channel, null, null);
	}

	public ChannelTarget(Channel channel, String installId, App app) {
		super(channel, installId, app);
	}
}
