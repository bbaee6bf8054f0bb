/*
 * Stand-in for the Heyzap ads SDK's BannerAdView (com.heyzap.sdk.ads), which no registry serves: only the
 * members the Heyzap plugin calls. The banner is a placeholder view; it loads once Heyzap is started.
 */
package com.heyzap.sdk.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class BannerAdView extends FrameLayout {

    /**
     * The sizes set on these options are never read in this stub; the Heyzap SDK uses them to size
     * the mediated networks' banners.
     */
    private final BannerOptions bannerOptions = new BannerOptions();
    private HeyzapAds.BannerListener bannerListener;
    private boolean destroyed;

    public BannerAdView(Activity activity) {
        super(activity);
        TextView label = new TextView(activity);
        label.setText("Heyzap banner (placeholder)");
        label.setGravity(Gravity.CENTER);
        addView(label, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setBannerListener(HeyzapAds.BannerListener listener) {
        bannerListener = listener;
    }

    public BannerOptions getBannerOptions() {
        return bannerOptions;
    }

    public void load() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (destroyed || bannerListener == null) {
                    return;
                }
                if (HeyzapAds.isStarted()) {
                    bannerListener.onAdLoaded(BannerAdView.this);
                } else {
                    bannerListener.onAdError(BannerAdView.this, new HeyzapAds.BannerError(
                            HeyzapAds.BannerError.FetchFailureReason.CONFIGURATION_ERROR, "Heyzap has not been started"));
                }
            }
        });
    }

    public void destroy() {
        destroyed = true;
    }
}
