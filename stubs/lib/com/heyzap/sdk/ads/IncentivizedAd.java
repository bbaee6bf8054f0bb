/*
 * Stand-in for the Heyzap ads SDK's IncentivizedAd (rewarded video, com.heyzap.sdk.ads), which no registry
 * serves: only the members the Heyzap plugin calls. The video is a placeholder dialog; when it is closed the
 * result listener hears onComplete (watched through, the default) or onIncomplete (skipped, see setWatchedThrough).
 */
package com.heyzap.sdk.ads;

import android.app.Activity;

public class IncentivizedAd {

    private static final FullScreenAd AD = new FullScreenAd("Heyzap rewarded video", true);

    public static void setOnStatusListener(HeyzapAds.OnStatusListener listener) {
        AD.statusListener = listener;
    }

    public static void setOnIncentiveResultListener(HeyzapAds.OnIncentiveResultListener listener) {
        AD.incentiveListener = listener;
    }

    public static void fetch() {
        AD.fetch();
    }

    public static void display(Activity activity) {
        AD.display(activity);
    }

    public static boolean isAvailable() {
        return AD.isAvailable();
    }

    /** For tests: whether the next videos are watched through (true, the default) or skipped. */
    public static void setWatchedThrough(boolean watchedThrough) {
        AD.watchedThrough = watchedThrough;
    }
}
