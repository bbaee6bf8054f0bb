/*
 * Part of the Heyzap ads SDK stand-in: a full-screen ad unit (interstitial or incentivized) whose ad is a
 * placeholder dialog. Closing the dialog ends the ad.
 */
package com.heyzap.sdk.ads;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;

class FullScreenAd {

    static final String DEFAULT_TAG = "default";

    private static Dialog shown;

    private final String name;
    private final boolean incentivized;
    HeyzapAds.OnStatusListener statusListener;
    HeyzapAds.OnIncentiveResultListener incentiveListener;
    /**
     * This flag alone decides whether an incentivized ad reports complete or incomplete, however
     * long the dialog stayed open; the Heyzap SDK reports completion only when the video was
     * actually watched through.
     */
    boolean watchedThrough = true;
    private boolean available;

    FullScreenAd(String name, boolean incentivized) {
        this.name = name;
        this.incentivized = incentivized;
    }

    static Dialog placeholder(Activity activity, String text) {
        Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        TextView view = new TextView(activity);
        view.setText(text);
        view.setGravity(Gravity.CENTER);
        dialog.setContentView(view);
        return dialog;
    }

    static boolean closeShown() {
        if (shown == null) {
            return false;
        }
        shown.dismiss();
        return true;
    }

    void fetch() {
        final boolean found = HeyzapAds.isStarted();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                available = found;
                if (statusListener != null) {
                    if (found) {
                        statusListener.onAvailable(DEFAULT_TAG);
                    } else {
                        statusListener.onFailedToFetch(DEFAULT_TAG);
                    }
                }
            }
        });
    }

    boolean isAvailable() {
        return available;
    }

    void display(Activity activity) {
        if (!available || shown != null) {
            if (statusListener != null) {
                statusListener.onFailedToShow(DEFAULT_TAG);
            }
            return;
        }
        available = false;
        shown = placeholder(activity, name + " (placeholder)");
        shown.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                shown = null;
                if (incentivized && incentiveListener != null) {
                    if (watchedThrough) {
                        incentiveListener.onComplete(DEFAULT_TAG);
                    } else {
                        incentiveListener.onIncomplete(DEFAULT_TAG);
                    }
                }
                if (statusListener != null) {
                    statusListener.onHide(DEFAULT_TAG);
                }
            }
        });
        shown.show();
        if (statusListener != null) {
            statusListener.onShow(DEFAULT_TAG);
        }
    }
}
