/*
 * Stand-in for the Flurry ads SDK's FlurryAdBanner (com.flurry.android.ads), which no registry serves with the
 * members the Flurry plugin calls. No ad network: during a Flurry session the banner is a placeholder view put
 * into the parent view; without a session the fetch fails.
 */
package com.flurry.android.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

public class FlurryAdBanner {

    static final int ERROR_NO_SESSION = 1;

    private final Context context;
    private final ViewGroup parent;
    private final String adSpace;
    private FlurryAdTargeting targeting;
    private FlurryAdBannerListener listener;

    public FlurryAdBanner(Context context, ViewGroup parent, String adSpace) {
        this.context = context;
        this.parent = parent;
        this.adSpace = adSpace;
    }

    public void setTargeting(FlurryAdTargeting targeting) {
        this.targeting = targeting;
    }

    public void setListener(FlurryAdBannerListener listener) {
        this.listener = listener;
    }

    public void fetchAndDisplayAd() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) {
                    return;
                }
                if (!FlurryAgent.isSessionActive()) {
                    listener.onError(FlurryAdBanner.this, FlurryAdErrorType.FETCH, ERROR_NO_SESSION);
                    return;
                }
                listener.onFetched(FlurryAdBanner.this);
                TextView ad = new TextView(context);
                ad.setText("Flurry banner " + adSpace + (targeting != null && targeting.enableTestAds ? " (test ad)" : "")
                        + " (placeholder)");
                ad.setGravity(Gravity.CENTER);
                parent.removeAllViews();
                parent.addView(ad, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
                listener.onRendered(FlurryAdBanner.this);
            }
        });
    }

    public void destroy() {
        listener = null;
        parent.removeAllViews();
    }
}
