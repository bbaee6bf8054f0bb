/*
 * Stand-in for the Flurry ads SDK's FlurryAdInterstitial (com.flurry.android.ads), which no registry serves with
 * the members the Flurry plugin calls. No ad network: during a Flurry session a fetch always finds an ad, a video
 * ad shown as a placeholder dialog; closing the dialog ends it, watched through (the default: onVideoCompleted,
 * then onClose) or skipped (see setWatchedThrough).
 */
package com.flurry.android.ads;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

public class FlurryAdInterstitial {

    private static final int ERROR_NOT_FETCHED = 2;

    private static boolean watchedThrough = true;

    private final Context context;
    private final String adSpace;
    private FlurryAdTargeting targeting;
    private FlurryAdInterstitialListener listener;
    private boolean ready;
    private Dialog dialog;

    public FlurryAdInterstitial(Context context, String adSpace) {
        this.context = context;
        this.adSpace = adSpace;
    }

    /** For tests: whether the next videos are watched through (true, the default) or skipped. */
    public static void setWatchedThrough(boolean watchedThrough) {
        FlurryAdInterstitial.watchedThrough = watchedThrough;
    }

    public void setTargeting(FlurryAdTargeting targeting) {
        this.targeting = targeting;
    }

    public void setListener(FlurryAdInterstitialListener listener) {
        this.listener = listener;
    }

    public boolean isReady() {
        return ready;
    }

    public void fetchAd() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) {
                    return;
                }
                if (!FlurryAgent.isSessionActive()) {
                    listener.onError(FlurryAdInterstitial.this, FlurryAdErrorType.FETCH, FlurryAdBanner.ERROR_NO_SESSION);
                    return;
                }
                ready = true;
                listener.onFetched(FlurryAdInterstitial.this);
            }
        });
    }

    public void displayAd() {
        if (!ready) {
            listener.onError(this, FlurryAdErrorType.RENDER, ERROR_NOT_FETCHED);
            return;
        }
        ready = false;
        dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        TextView view = new TextView(context);
        view.setText("Flurry video ad " + adSpace + (targeting != null && targeting.enableTestAds ? " (test ad)" : "")
                + " (placeholder)");
        view.setGravity(Gravity.CENTER);
        dialog.setContentView(view);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                dialog = null;
                if (listener != null) {
                    if (watchedThrough) {
                        listener.onVideoCompleted(FlurryAdInterstitial.this);
                    }
                    listener.onClose(FlurryAdInterstitial.this);
                }
            }
        });
        dialog.show();
        listener.onRendered(this);
        listener.onDisplay(this);
    }

    public void destroy() {
        listener = null;
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}
