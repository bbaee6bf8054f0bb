/*
 * Resolves channel ids to Channel objects through the cache regulator it extends, and adds an
 * offline path. While the last network status received says offline, channels found in the local
 * ChannelStore are reported first. Then each id the collector still lists as missing gets its own
 * find-channel API call.
 */
package galnofen.android.messaging.impl.regulators;

import java.util.ArrayList;

import galnofen.android.impl.NetworkStatus;
import galnofen.android.impl.UpdateNetworkStatusCallback;
import galnofen.android.impl.api.ApiManager;
import galnofen.android.impl.cache.ObjectCache;
import galnofen.android.impl.util.regulator.ApiObjectCacheRegulator;
import galnofen.android.impl.util.regulator.Collector;
import galnofen.android.impl.util.regulator.CollectorListener;
import galnofen.android.messaging.Channel;
import galnofen.android.messaging.impl.ChannelStore;
import galnofen.android.messaging.impl.api.EkhoFindChannelApiHandler;

import org.json.JSONObject;

public class ChannelRegulator extends ApiObjectCacheRegulator<String, Channel>
        implements UpdateNetworkStatusCallback {

    private final ChannelStore channelStore;
    /**
     * Latest value passed to onUpdateNetworkStatus. It stays null until the first update, and null
     * is treated like online, so the store is skipped.
     */
    private NetworkStatus networkStatus;

    public ChannelRegulator(ApiManager apiManager, ObjectCache objectCache, ChannelStore channelStore) {
        super(apiManager, objectCache, Channel.class);
        this.channelStore = channelStore;
    }

    public void findChannelByChannelId(String channelId, CollectorListener<String, Channel> collectorListener)
            throws Exception {
        // Wraps the single id in a one-element list for regulatesApi, so "c1" becomes ["c1"].
        ArrayList<String> channelIds = new ArrayList<String>(1);
        channelIds.add(channelId);

        regulatesApi(channelIds, collectorListener);
    }

    @Override
    protected void execute(ArrayList<String> keysMissing, Collector<String, Channel> collector)
            throws Exception {

        // While offline, answer from the local channel store first
        ArrayList<Channel> cachedChannels = new ArrayList<Channel>();
        // The store is read only when a status is known and reports offline; online or null leaves
        // cachedChannels empty.
        if (networkStatus != null && !networkStatus.isOnline()) {
            for(String channelId : keysMissing) {
                Channel channel = channelStore.getChannel(channelId);
                if (channel != null) {
                    cachedChannels.add(channel);
                }
            }
        }

        // Called even with an empty list, and always before the collector is asked for its missing
        // keys below.
        report(cachedChannels);
        // Loops over the collector's own list rather than keysMissing, sending one request per id,
        // with the id under "channelId".
        for (String channelId : collector.getListOfKeysMissing()) {
            JSONObject params = new JSONObject();
            params.put("channelId", channelId);
            apiManager.execute(EkhoFindChannelApiHandler.METHOD, params);
        }
    }

    @Override
    public String getKey(Channel object) {
        // The channel id is the cache key, matching the ids passed to findChannelByChannelId.
        return object.getChannelId();
    }

    @Override
    public void onUpdateNetworkStatus(NetworkStatus networkStatus) {
        this.networkStatus = networkStatus;
    }
}
