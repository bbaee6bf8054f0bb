/*
 * Stand-in for the Tapjoy SDK's Tapjoy class (com.tapjoy), which no registry serves: only the members the Tapjoy
 * plugin calls. No network: connecting with an SDK key succeeds, the managed currency is a balance kept here, and
 * the analytics (actions completed, events tracked, placements shown) are kept in memory so that tests can
 * read them; purchases tracked and the user id are taken and dropped. Content of placements is shown over the
 * activity last started (onActivityStart).
 */
package com.tapjoy;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

public class Tapjoy {

    static final String CURRENCY_NAME = "Coins";

    private static boolean connected;
    private static WeakReference<Activity> currentActivity = new WeakReference<Activity>(null);
    private static TJEarnedCurrencyListener earnedCurrencyListener;
    private static int balance;
    private static final List<String> COMPLETED_ACTIONS = Collections.synchronizedList(new ArrayList<String>());
    private static final List<String> TRACKED_EVENTS = Collections.synchronizedList(new ArrayList<String>());
    static final List<String> SHOWN_PLACEMENTS = Collections.synchronizedList(new ArrayList<String>());

    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /**
     * The context and flags are not read here, and the connect succeeds for any non-empty key with
     * no network call, whereas the Tapjoy SDK checks the key with its servers and reports failure
     * if they reject it.
     */
    public static boolean connect(Context context, final String sdkKey, Hashtable<String, Object> flags,
                                  final TJConnectListener listener) {
        post(new Runnable() {
            @Override
            public void run() {
                connected = !TextUtils.isEmpty(sdkKey);
                if (connected) {
                    listener.onConnectSuccess();
                } else {
                    listener.onConnectFailure();
                }
            }
        });
        return true;
    }

    public static boolean isConnected() {
        return connected;
    }

    /**
     * The body is empty, so this stub never logs anything, whereas the Tapjoy SDK turns on its own
     * debug logging.
     */
    public static void setDebugEnabled(boolean enabled) {
    }

    public static void onActivityStart(Activity activity) {
        currentActivity = new WeakReference<Activity>(activity);
    }

    public static void onActivityStop(Activity activity) {
        if (currentActivity.get() == activity) {
            currentActivity = new WeakReference<Activity>(null);
        }
    }

    static Activity getCurrentActivity() {
        return currentActivity.get();
    }

    public static void setUserID(String userId) {
    }

    public static void setEarnedCurrencyListener(TJEarnedCurrencyListener listener) {
        earnedCurrencyListener = listener;
    }

    public static void actionComplete(String actionId) {
        COMPLETED_ACTIONS.add(actionId);
    }

    public static void trackEvent(String name) {
        TRACKED_EVENTS.add(name);
    }

    public static void trackPurchase(String productId, String currencyCode, double price, String campaignId) {
    }

    static void earnCurrency(int amount) {
        balance += amount;
        if (earnedCurrencyListener != null) {
            earnedCurrencyListener.onEarnedCurrency(CURRENCY_NAME, amount);
        }
    }

    public static void getCurrencyBalance(final TJGetCurrencyBalanceListener listener) {
        post(new Runnable() {
            @Override
            public void run() {
                listener.onGetCurrencyBalanceResponse(CURRENCY_NAME, balance);
            }
        });
    }

    public static void spendCurrency(final int amount, final TJSpendCurrencyListener listener) {
        post(new Runnable() {
            @Override
            public void run() {
                if (amount > balance) {
                    listener.onSpendCurrencyResponseFailure("Balance too low");
                    return;
                }
                balance -= amount;
                listener.onSpendCurrencyResponse(CURRENCY_NAME, balance);
            }
        });
    }

    /* ---------------- for tests: what was recorded ---------------- */

    public static List<String> getCompletedActions() {
        return COMPLETED_ACTIONS;
    }

    public static List<String> getTrackedEvents() {
        return TRACKED_EVENTS;
    }

    public static List<String> getShownPlacements() {
        return SHOWN_PLACEMENTS;
    }
}
