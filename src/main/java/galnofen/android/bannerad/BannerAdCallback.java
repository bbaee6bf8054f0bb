package galnofen.android.bannerad;

import galnofen.android.Callback;
import galnofen.android.GalnofenException;

/**
 * Receives the banner ads requested by app events. Register it with
 * {@link galnofen.android.Callbacks#set(Callback)}.
 */
public interface BannerAdCallback extends Callback {

    /**
     * A banner is about to be loaded; set its size with {@link BannerAdEvent#setBannerSize}.
     */
    void onInitBannerAd(BannerAdEvent bannerAdEvent);

    /**
     * The banner is loaded; add {@link BannerAdResponse#getBannerAdView()} to the layout.
     */
    void onLoadBannerAd(BannerAdEvent bannerAdEvent, BannerAdResponse bannerAdResponse);

    void onDismissBannerAd(BannerAdEvent bannerAdEvent);

    void onFailBannerAd(BannerAdEvent bannerAdEvent, GalnofenException exception);
}
