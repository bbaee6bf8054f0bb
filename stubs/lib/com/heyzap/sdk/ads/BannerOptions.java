/*
 * Stand-in for the Heyzap ads SDK's BannerOptions (com.heyzap.sdk.ads), which no registry serves: the banner
 * sizes the Heyzap plugin asks of the mediated networks.
 */
package com.heyzap.sdk.ads;

public class BannerOptions {

    private HeyzapAds.CreativeSize facebookBannerSize;
    private HeyzapAds.CreativeSize admobBannerSize;

    public void setFacebookBannerSize(HeyzapAds.CreativeSize size) {
        facebookBannerSize = size;
    }

    public void setAdmobBannerSize(HeyzapAds.CreativeSize size) {
        admobBannerSize = size;
    }
}
