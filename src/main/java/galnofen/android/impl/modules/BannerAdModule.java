/*
 * Handles one banner request. It creates a BannerAdEvent and lets the BannerAdCallback listeners
 * set the banner size in onInitBannerAd. It then walks the mediation keys and hands the event to
 * the first ad plugin that has a weight above zero and reports itself available. boot registers
 * LoadBannerAdMethodHandler so that envars actions reach loadBannerAd. Each request ends in either
 * a plugin's loadAd or a single onFailBannerAd on the same callback.
 */
package galnofen.android.impl.modules;

import android.app.Activity;

import java.util.Iterator;

import galnofen.android.bannerad.BannerAdCallback;
import galnofen.android.bannerad.BannerAdDimensionNotSetException;
import galnofen.android.bannerad.BannerAdEvent;
import galnofen.android.bannerad.BannerAdException;
import galnofen.android.bannerad.BannerAdLoadingException;
import galnofen.android.bannerad.impl.plugin.interfaces.AdPlugin;
import galnofen.android.impl.ExceptionManager;
import galnofen.android.impl.GalnofenInternal;
import galnofen.android.impl.method.LoadBannerAdMethodHandler;
import galnofen.android.impl.module.BaseModule;
import galnofen.android.impl.util.Logger;

import org.json.JSONObject;

/**
 * Loads the banner ads that app events ask for (envars action "loadBannerAd"): the app sets the
 * size, then the first available ad plugin of the mediation loads the banner.
 */
public class BannerAdModule extends BaseModule {

    private static final Logger log = new Logger(BannerAdModule.class);

    @Override
    public void boot(GalnofenInternal galnofen) {
        // super.boot must run first, because loadBannerAd reads the services field it sets.
        super.boot(galnofen);
        galnofen.getGalnofenServices().getMethodHandlerRegistry()
                .registerMethodHandler(new LoadBannerAdMethodHandler(this, galnofen.getGalnofenServices()));
    }

    /**
     * @param mediation the ad plugins to try in order, <code>{"plugin[:feature[:param]]": weight}</code>
     */
    public void loadBannerAd(String event, JSONObject mediation, Activity activity) {
        BannerAdEvent bannerAdEvent = new BannerAdEvent(event, activity,
                services.getCallbackCenter().getCallbackOnSystemAndDefaultChannel(BannerAdCallback.class));
        // Listeners must set the banner size during this call, because the size check right below
        // reads it.
        bannerAdEvent.getCallback().onInitBannerAd(bannerAdEvent);

        BannerAdException exception;
        if (bannerAdEvent.getBannerSizeDimension() == null) {
            exception = ExceptionManager.newException(BannerAdDimensionNotSetException.class, event);
        } else {
            // A null mediation counts as empty: the loop is skipped and the loading exception
            // follows. Keys are tried in the order that keys() returns them.
            Iterator<String> keys = (mediation != null ? mediation : new JSONObject()).keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // The limit of 3 keeps any further colons in the param. "p:f:x:y" gives plugin
                // "p", feature "f" and param "x:y"; "p" alone gives a null feature and a null
                // param.
                String[] parts = key.split(":", 3);
                try {
                    AdPlugin plugin = (AdPlugin) services.getPluginManager().getPlugin(parts[0]);
                    // Feature and param are set before the weight check. A skipped key's values
                    // stay on the event until the next key overwrites them.
                    bannerAdEvent.setFeature(parts.length > 1 ? parts[1] : null);
                    bannerAdEvent.setParam(parts.length > 2 ? parts[2] : null);
                    // optInt returns 0 for a missing or non-numeric value, so a weight of 0, a
                    // negative weight or text skips the key. The size of a positive weight does
                    // not change the order in which keys are tried.
                    if (mediation.optInt(key) > 0 && plugin.isAvailable(bannerAdEvent)) {
                        plugin.loadAd(bannerAdEvent);
                        return;
                    }
                } catch (Exception e) {
                    // Any failure while trying one key is logged at debug level and the loop moves
                    // to the next key. This includes a plugin that is not an AdPlugin, or a loadAd
                    // that throws.
                    log.d(e);
                }
            }
            // Reached when no key led to a successful loadAd, including when mediation is empty.
            exception = ExceptionManager.newException(BannerAdLoadingException.class, "no ad plugin available for " + event);
        }
        bannerAdEvent.addException(exception);
        bannerAdEvent.getCallback().onFailBannerAd(bannerAdEvent, exception);
    }
}
