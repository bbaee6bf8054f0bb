package galnofen.android.takeover.impl;

import android.app.Activity;

import galnofen.android.impl.ExceptionManager;
import galnofen.android.impl.PluginException;
import galnofen.android.impl.callback.BasicChannel;
import galnofen.android.impl.callback.CallbackCenter;
import galnofen.android.impl.callback.Channel;
import galnofen.android.impl.mediation.LegacySelector;
import galnofen.android.impl.plugin.PluginManager;
import galnofen.android.takeover.TakeoverCallback;
import galnofen.android.takeover.TakeoverEvent;
import galnofen.android.takeover.TakeoverException;
import galnofen.android.takeover.TakeoverResponse;
import galnofen.android.takeover.impl.plugin.interfaces.TakeoverPlugin;

import org.json.JSONObject;

/**
 * One try of a takeover: the plugin the mediation picked, its feature and
 * param, the event and the response. The plugin reports the outcome through
 * {@link #getCallback()}, on the request's channel; the channel id is the
 * takeover id.
 */
public class TakeoverRequest {

    private final CallbackCenter callbackCenter;
    private final PluginManager pluginManager;
    private final LegacySelector selector;
    private final TakeoverEvent takeoverEvent;
    private final TakeoverResponse takeoverResponse = new TakeoverResponse();
    private Channel channel;
    private String plugin;
    private String feature;
    private String param;

    public TakeoverRequest(CallbackCenter callbackCenter, PluginManager pluginManager, JSONObject cargo, Activity activity, Channel channel,
            LegacySelector selector, String event) {
        this.callbackCenter = callbackCenter;
        this.pluginManager = pluginManager;
        this.channel = channel;
        this.selector = selector;
        this.takeoverEvent = new TakeoverEvent(event, cargo);
        this.takeoverEvent.setActivity(activity);
    }

    /**
     * Picks the plugin from the mediation config and has it load the takeover;
     * a plugin that is missing or has no takeover available fails the request.
     */
    public void mediate() {
        setPluginKey(selector.select());
        try {
            TakeoverPlugin takeoverPlugin = (TakeoverPlugin) pluginManager.getPlugin(plugin);
            takeoverPlugin.setDefaultValues(this);
            if (takeoverPlugin.isAvailable(this)) {
                takeoverPlugin.loadTakeover(this);
            } else {
                getCallback().onFailTakeover(takeoverEvent, ExceptionManager.newException(PluginException.class, plugin));
            }
        } catch (Exception e) {
            getCallback().onFailTakeover(takeoverEvent, ExceptionManager.newException(TakeoverException.class, e));
        }
    }

    /**
     * Sets plugin, feature and param from a mediation key <code>plugin[:feature[:param]]</code>.
     */
    public void setPluginKey(String pluginKey) {
        String[] parts = pluginKey.split(":", 3);
        plugin = parts[0];
        feature = parts.length > 1 ? parts[1] : null;
        param = parts.length > 2 ? parts[2] : null;
    }

    public Channel getChannel() {
        return channel;
    }

    public void setChannel(Channel channel) {
        this.channel = channel;
    }

    /**
     * @return the id of the request's channel
     */
    public String getTakeoverId() {
        return channel != null ? ((BasicChannel) channel).getChannelId() : null;
    }

    public String getPlugin() {
        return plugin;
    }

    public String getFeature() {
        return feature;
    }

    public void setFeature(String feature) {
        this.feature = feature;
    }

    public String getParam() {
        return param;
    }

    /**
     * @return the callback of the request's channel
     */
    public TakeoverCallback getCallback() {
        return callbackCenter.getCallback(TakeoverCallback.class, channel);
    }

    public TakeoverEvent getTakeoverEvent() {
        return takeoverEvent;
    }

    public TakeoverResponse getTakeoverResponse() {
        return takeoverResponse;
    }
}
