/*
 * Stand-in for the Heyzap ads SDK's HeyzapAds (com.heyzap.sdk.ads), which no registry serves: only the members
 * the Heyzap plugin calls. No ad network: once started, a fetch always finds an ad, and an ad is a placeholder
 * (InterstitialAd, IncentivizedAd, BannerAdView).
 */
package com.heyzap.sdk.ads;

import android.app.Activity;

public class HeyzapAds {

    public interface OnStatusListener {
        void onShow(String tag);

        void onClick(String tag);

        void onHide(String tag);

        void onFailedToShow(String tag);

        void onAvailable(String tag);

        void onFailedToFetch(String tag);

        void onAudioStarted();

        void onAudioFinished();
    }

    public interface OnIncentiveResultListener {
        void onComplete(String tag);

        void onIncomplete(String tag);
    }

    public interface BannerListener {
        void onAdClicked(BannerAdView banner);

        void onAdLoaded(BannerAdView banner);

        void onAdError(BannerAdView banner, BannerError error);
    }

    public enum CreativeSize {
        BANNER_HEIGHT_50, BANNER_HEIGHT_90, BANNER, FULL_BANNER, LARGE_BANNER, MEDIUM_RECTANGLE, LEADERBOARD,
        WIDE_SKYSCRAPER
    }

    public static class BannerError {

        public enum FetchFailureReason {
            CONFIGURATION_ERROR
        }

        private final FetchFailureReason errorCode;
        private final String errorMessage;

        BannerError(FetchFailureReason errorCode, String errorMessage) {
            this.errorCode = errorCode;
            this.errorMessage = errorMessage;
        }

        public FetchFailureReason getErrorCode() {
            return errorCode;
        }

        public String getErrorMessage() {
            return errorMessage;
        }
    }

    private static String publisherId;

    public static void start(String publisherId, Activity activity, int flags) {
        HeyzapAds.publisherId = publisherId;
    }

    static boolean isStarted() {
        return publisherId != null;
    }

    public static void startTestActivity(Activity activity) {
        FullScreenAd.placeholder(activity, "Heyzap mediation test suite (placeholder)").show();
    }

    public static void setThirdPartyVerboseLogging(boolean enabled) {
        // no third-party ad networks here
    }

    /** Closes a shown ad, as the back key does; true if there was one. */
    public static boolean onBackPressed() {
        return FullScreenAd.closeShown();
    }
}
