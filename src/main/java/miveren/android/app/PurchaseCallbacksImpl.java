/*
 * Handles results from the galnofen purchase, restore and virtual-item messaging flows for one
 * activity, turning them into analytics events, alert dialogs and the stored no-ads flag.
 * Ownership of the no_ads good is recorded in two cases: a purchase attempt that fails because the
 * good is already owned, or an acknowledged bundle message that contains the non-consumable no_ads
 * item. In both cases the is-no-ads preference is set to true and a local broadcast with the
 * is-no-ads extra is sent, which a running countdown screen listens for. Incoming bundle messages
 * are only acknowledged, and items are acted on in the acknowledgment callback.
 */
package miveren.android.app;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.util.Log;

import java.util.List;

import galnofen.android.CallbackContext;
import galnofen.android.GalnofenException;
import galnofen.android.appevent.AppEvents;
import galnofen.android.messaging.ReceiveVirtualItemBundleMessageCallback;
import galnofen.android.messaging.SendVirtualItemBundleAcknowledgmentCallback;
import galnofen.android.messaging.VirtualItemBundleAcknowledgment;
import galnofen.android.messaging.VirtualItemBundleMessage;
import galnofen.android.virtualgood.PurchaseCancelledException;
import galnofen.android.virtualgood.PurchaseFailedException;
import galnofen.android.virtualgood.PurchaseVirtualGoodCallback;
import galnofen.android.virtualgood.RestoreFailedException;
import galnofen.android.virtualgood.RestoreVirtualGoodsCallback;
import galnofen.android.virtualgood.VirtualGood;
import galnofen.android.virtualgood.VirtualGoodAlreadyOwnedException;
import galnofen.android.virtualitem.VirtualItem;
import galnofen.android.virtualitem.VirtualItemAndQuantity;
import galnofen.android.virtualitem.VirtualItemBundle;
import galnofen.android.virtualitem.VirtualItemType;

class PurchaseCallbacksImpl implements PurchaseVirtualGoodCallback, RestoreVirtualGoodsCallback, ReceiveVirtualItemBundleMessageCallback, SendVirtualItemBundleAcknowledgmentCallback {

    /**
     * Used for preferences, strings, broadcasts, event reports and dialogs; showing a dialog needs
     * it to be a live activity.
     */
    private Activity activity;

    PurchaseCallbacksImpl( Activity activity ) {
        this.activity = activity;
    }

    @Override
    public void onPurchaseVirtualGood(VirtualGood virtualGood, CallbackContext context, GalnofenException error) {

        if ( error != null ) {

            // An already-owned no_ads good is treated as a grant: the flag is stored and broadcast
            // instead of an error being shown. An already-owned error for any other good is
            // silently dropped.
            if ( error instanceof VirtualGoodAlreadyOwnedException ) {

                if ( virtualGood.getVirtualGoodId().equals( "no_ads" ) ) {

                    // Store in shared preferences
                    SharedPreferences sharedPref = activity.getSharedPreferences(
                            activity.getString( R.string.shared_pref_key),
                            Activity.MODE_PRIVATE);
                    // commit writes synchronously, so a countdown screen resuming next reads the
                    // flag as true.
                    sharedPref.edit()
                            .putBoolean( activity.getString( R.string.shared_pref_is_no_ads_key), true )
                            .commit();

                    // Notify listeners through a local broadcast
                    Intent it = new Intent( activity.getString( R.string.broadcast_no_ads_intent_key ) );
                    it.putExtra( activity.getString( R.string.broadcast_is_no_ads_key ), true );
                    LocalBroadcastManager.getInstance( activity )
                            .sendBroadcast( it );

                }

            } else if ( error instanceof PurchaseFailedException ) {

                AppEvents
                        .report( "iap_purchaseFailed", activity )
                        .execute();

                // Only PurchaseFailedException shows a dialog; a cancelled purchase is just
                // reported, and other error types are ignored.
                alert( R.string.fail_purchase_dialog_title, R.string.fail_purchase_dialog_message );

            } else if ( error instanceof PurchaseCancelledException ) {

                AppEvents
                        .report( "iap_purchaseCanceled", activity )
                        .execute();
            }

        } else {
            // A successful purchase only reports an event; this branch does not set the no-ads
            // flag.
            AppEvents
                    .report( "iap_purchaseCompleted", activity )
                    .execute();
        }
    }

    @Override
    public void onRestoreVirtualGoods(List<VirtualGood> virtualGoods, CallbackContext context, GalnofenException error) {
        // A successful restore with no goods tells the user there was nothing to restore.
        if ( error == null && virtualGoods.isEmpty() ) {
            alert( R.string.no_restore_dialog_title, R.string.no_restore_dialog_message );
        }

        // Other restore error types show no dialog.
        if ( error != null && error instanceof RestoreFailedException ) {
            alert( R.string.fail_restore_dialog_title, R.string.fail_restore_dialog_message);
        }
    }

    @Override
    public void onReceiveVirtualItemBundleMessage(VirtualItemBundleMessage virtualItemBundleMessage) {
        // Only acknowledges the message; its items are examined in
        // onSendVirtualItemBundleAcknowledgment.
        if ( virtualItemBundleMessage != null ) {
            virtualItemBundleMessage
                    .sendAcknowledgment()
                    .execute();
        }
    }

    @Override
    public void onSendVirtualItemBundleAcknowledgment(VirtualItemBundleAcknowledgment virtualItemBundleAcknowledgment, VirtualItemBundleAcknowledgment outboxAcknowledgment, CallbackContext callbackContext, GalnofenException e) {

        // Logs and stops on an error or a missing acknowledgment, so nothing is granted; e is null
        // in the log when only the acknowledgment is missing.
        if ( e != null || virtualItemBundleAcknowledgment == null ) {
            Log.e("SnapFanfic", "onSendVirtualItemBundleAcknowledgment error", e);
            return;
        }

        VirtualItemBundleMessage message = virtualItemBundleAcknowledgment.getMessage();
        VirtualItemBundle bundle = message.getVirtualItemBundle();
        for ( VirtualItemAndQuantity vaq : bundle.getVirtualItemAndQuantities() ) {
            VirtualItem item = vaq.getVirtualItem();
            // Acts only on a non-consumable item whose id is no_ads; every other item in the
            // bundle is skipped, and a repeated no_ads entry just repeats the write and broadcast.
            if ( item.getType() == VirtualItemType.NonConsumable ) {
                if ( item.getVirtualItemId().equals( "no_ads" ) ) {

                    // Store in shared preferences
                    SharedPreferences sharedPref = activity.getSharedPreferences(
                            activity.getString( R.string.shared_pref_key), Activity.MODE_PRIVATE);
                    sharedPref.edit()
                            .putBoolean( activity.getString( R.string.shared_pref_is_no_ads_key ), true )
                            .commit();

                    // Notify listeners through a local broadcast
                    Intent it = new Intent( activity.getString( R.string.broadcast_no_ads_intent_key ) );
                    it.putExtra( activity.getString( R.string.broadcast_is_no_ads_key ), true );
                    LocalBroadcastManager.getInstance( activity )
                            .sendBroadcast( it );
                }
            }
        }
    }

    /**
     * Builds a dialog with the given title and message resources and no buttons, shown on the
     * stored activity.
     */
    private void alert(int title, int msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder( activity );
        builder.setTitle( title )
                .setMessage( msg );
        AlertDialog dialog = builder.create();
        dialog.show();
    }

}
