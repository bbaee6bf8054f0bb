package galnofen.android.messaging;

import galnofen.android.impl.GalnofenInternal;
import galnofen.android.impl.cache.ObjectCacheKey;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Defines a Channel. <br>
 * Channel allowed using colon (:) in name for Tag purposes.<br>
 * Example :<br>
 * Channel Name = Lobby <br>
 * Tag = "Area 1:Lobby"
 */
public class Channel {

	private final String channelId;
	private final String name;

	/**
	 * Both id and name are required; getString throws JSONException when either is missing or
	 * null.
	 */
	protected Channel(final JSONObject json) throws JSONException {

		channelId = json.getString("id");
		name = json.getString("name");
	}

	/**
	 * Get Channel Id.
	 */
	@ObjectCacheKey
	public String getChannelId() {
		return channelId;
	}

	/**
	 * Get the name of this Channel.
	 */
	public String getName() {
		return name;
	}

	/**
	 * Subscribe to this Channel.
	 * 
	 * @return SubscribeChannelCommand
	 */
	public SubscribeChannelCommand subscribe() {
		return new SubscribeChannelCommand(GalnofenInternal.getInstance(), this);
	}

	/**
	 * Unsubscribe from this Channel.
	 * 
	 * @return UnsubscribeChannelCommand
	 */
	public UnsubscribeChannelCommand unsubscribe() {
		return new UnsubscribeChannelCommand(GalnofenInternal.getInstance(), this);
	}

	/**
	 * Equality uses only channelId. Two channels with the same id but different names are equal. A
	 * subclass instance never equals a plain Channel because the classes must match.
	 */
	@Override
	public boolean equals(final Object o) {
		boolean result = true;

		if (this != o) {
			if (o == null || getClass() != o.getClass()) {
				result = false;
			}
			else {
				Channel channel = (Channel) o;
				if (!channelId.equals(channel.channelId)) {
					result = false;
				}
			}
		}

		return result;
	}

	/**
	 * Hashes channelId alone to stay consistent with equals.
	 */
	@Override
	public int hashCode() {
		return channelId.hashCode();
	}
}
