/*
 * Stand-in for the Heyzap ads SDK's InterstitialAd (com.heyzap.sdk.ads), which no registry serves: only the
 * members the Heyzap plugin calls. The ad is a placeholder dialog; closing it ends the ad.
 */
package com.heyzap.sdk.ads;

import android.app.Activity;

public class InterstitialAd {

    private static final FullScreenAd AD = new FullScreenAd("Heyzap interstitial", false);

    public static void setOnStatusListener(HeyzapAds.OnStatusListener listener) {
        AD.statusListener = listener;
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
}
