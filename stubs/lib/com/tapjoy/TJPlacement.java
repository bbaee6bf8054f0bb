/*
 * Stand-in for the Tapjoy SDK's TJPlacement (com.tapjoy), which no registry serves: only the members the Tapjoy
 * plugin calls. No network: a connected placement always gets content, shown as a placeholder dialog over the
 * activity last started; closing the dialog ends it. The content earns the placement's reward in the managed
 * currency, if a test gave it one (setReward).
 */
package com.tapjoy;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class TJPlacement {

    private static final Map<String, Integer> REWARDS = new HashMap<String, Integer>();
    private static TJPlacement shown;

    private final String name;
    private final TJPlacementListener listener;
    private final String guid = UUID.randomUUID().toString();
    private boolean contentAvailable;
    private boolean contentReady;

    public TJPlacement(Context context, String placementName, TJPlacementListener listener) {
        this.name = placementName;
        this.listener = listener;
    }

    /* ---------------- for tests ---------------- */

    /** The amount of managed currency that content of the placement earns when watched through. */
    public static void setReward(String placementName, int amount) {
        REWARDS.put(placementName, amount);
    }

    /* ---------------- the placement ---------------- */

    public String getName() {
        return name;
    }

    public String getGUID() {
        return guid;
    }

    public boolean isContentAvailable() {
        return contentAvailable;
    }

    public boolean isContentReady() {
        return contentReady;
    }

    public void requestContent() {
        Tapjoy.post(new Runnable() {
            @Override
            public void run() {
                if (!Tapjoy.isConnected()) {
                    listener.onRequestFailure(TJPlacement.this, new TJError("Tapjoy is not connected"));
                    return;
                }
                contentAvailable = true;
                listener.onRequestSuccess(TJPlacement.this);
                contentReady = true;
                listener.onContentReady(TJPlacement.this);
            }
        });
    }

    public void showContent() {
        Activity activity = Tapjoy.getCurrentActivity();
        if (!contentReady || activity == null || shown != null) {
            return;
        }
        contentAvailable = false;
        contentReady = false;
        Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        TextView view = new TextView(activity);
        view.setText("Tapjoy " + name + " (placeholder)");
        view.setGravity(Gravity.CENTER);
        dialog.setContentView(view);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                shown = null;
                Integer reward = REWARDS.get(name);
                if (reward != null) {
                    Tapjoy.earnCurrency(reward);
                }
                listener.onContentDismiss(TJPlacement.this);
            }
        });
        shown = this;
        dialog.show();
        Tapjoy.SHOWN_PLACEMENTS.add(name);
        listener.onContentShow(this);
    }
}
