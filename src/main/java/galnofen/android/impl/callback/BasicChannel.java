/*
 * Channel that only carries a string id; it does not override equals or hashCode, so two instances
 * with the same id are different keys in channel maps.
 */
package galnofen.android.impl.callback;

public class BasicChannel implements Channel {

    String channelId;
    
    public BasicChannel(String channelId) {
        this.channelId = channelId;
    }

    public String getChannelId() {
        return channelId;
    }


}
