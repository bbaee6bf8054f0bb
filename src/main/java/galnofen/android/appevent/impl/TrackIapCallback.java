/*
 * Analytics plugins implement this to follow purchases and restores step by step. Purchase steps
 * carry a TrackIapInfo and restore steps only string maps, while a failed purchase gets both its
 * info and a product data map.
 */
package galnofen.android.appevent.impl;

import java.util.HashMap;

import galnofen.android.Callback;

/**
 * Steps of in-app purchases and restores, for the analytics plugins.
 */
public interface TrackIapCallback extends Callback {

    void onPurchaseEventRequest(TrackIapInfo info);

    void onPurchaseEventComplete(TrackIapInfo info);

    void onPurchaseEventCancel(TrackIapInfo info);

    void onPurchaseEventFail(TrackIapInfo info, HashMap<String, String> productData);

    void onRestoreEventRequest();

    void onRestoreEventComplete(HashMap<String, String> purchaseData);

    void onRestoreEventFail(HashMap<String, String> productData);
}
