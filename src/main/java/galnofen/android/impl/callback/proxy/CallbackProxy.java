package galnofen.android.impl.callback.proxy;

import galnofen.android.Callback;
import galnofen.android.impl.callback.Channel;

/**
 * Implemented by the callback proxies handed out by the callback center.
 */
public interface CallbackProxy {

    /**
     * @return true if a call on the proxy reaches a callback: its inline callback or one registered on the channel
     */
    boolean hasCallback(Channel channel);

    /**
     * @return the callback passed explicitly when the proxy was made, or null
     */
    <T extends Callback> T getInlineCallback();
}
