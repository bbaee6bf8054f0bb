package galnofen.android.bannerad.impl.plugin.interfaces;

import galnofen.android.bannerad.BannerAdEvent;

/**
 * A plugin that serves banner ads.
 */
public interface AdPlugin {

    boolean isAvailable(BannerAdEvent bannerAdEvent);

    void loadAd(BannerAdEvent bannerAdEvent);
}
