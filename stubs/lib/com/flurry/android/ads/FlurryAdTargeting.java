/*
 * Stand-in for the Flurry ads SDK's FlurryAdTargeting (com.flurry.android.ads), which no registry serves with
 * the members the Flurry plugin calls: test ads are marked as such on the placeholder ads.
 */
package com.flurry.android.ads;

import java.util.Map;

public class FlurryAdTargeting {

    boolean enableTestAds;
    private Map<String, String> userCookies;

    public void setEnableTestAds(boolean enableTestAds) {
        this.enableTestAds = enableTestAds;
    }

    public void setUserCookies(Map<String, String> userCookies) {
        this.userCookies = userCookies;
    }
}
