/*
 * Channels are created on first request for their id and kept for as long as the manager exists.
 * "default" and "system" are two fixed ids served by the same lookup. Concurrent first lookups of
 * one id are settled with putIfAbsent.
 */
package galnofen.android.impl.callback;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Hands out the callback channels. A channel id always gives the same
 * {@link Channel} instance, so channels can be compared by identity.
 */
public class ChannelManager {

    private static final String DEFAULT_CHANNEL_ID = "default";
    private static final String SYSTEM_CHANNEL_ID = "system";

    private final ConcurrentHashMap<String, Channel> channels = new ConcurrentHashMap<String, Channel>();

    public Channel getDefaultChannel() {
        return getChannel(DEFAULT_CHANNEL_ID);
    }

    public Channel getSystemChannel() {
        return getChannel(SYSTEM_CHANNEL_ID);
    }

    public Channel getChannel(String channelId) {
        Channel channel = channels.get(channelId);
        if (channel == null) {
            Channel created = new BasicChannel(channelId);
            // If another thread stored a channel for this id first, putIfAbsent returns that
            // channel and the one just built is dropped. All callers therefore get the same
            // instance.
            channel = channels.putIfAbsent(channelId, created);
            if (channel == null) {
                channel = created;
            }
        }
        return channel;
    }

    /**
     * The list follows the order of the given ids. A repeated id gives the same instance twice,
     * and unknown ids create new channels.
     */
    public List<Channel> getChannels(String... channelIds) {
        List<Channel> list = new ArrayList<Channel>();
        for (String channelId : channelIds) {
            list.add(getChannel(channelId));
        }
        return list;
    }
}
