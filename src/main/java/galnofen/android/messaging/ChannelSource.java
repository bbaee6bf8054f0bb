package galnofen.android.messaging;

import galnofen.android.App;
import galnofen.android.messaging.impl.ChannelAddress;

/**
 * Defines ChannelSource to be used as a SourceAddress. Same as
 * {@link ChannelTarget} but implements {@link SourceAddress}.
 */
public class ChannelSource extends ChannelAddress<ChannelSource> implements SourceAddress {

	/**
	 * Protected, unlike ChannelTarget, and passes null for both install id and app.
	 */
	protected ChannelSource(Channel channel) {
		super(channel, null, null);
	}

	/**
	 * Same as the channel-only form, but also supplies install id and app.
	 */
	protected ChannelSource(Channel channel, String installId, App app) {
		super(channel, installId, app);
	}
}
