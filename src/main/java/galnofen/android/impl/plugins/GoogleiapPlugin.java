/*
 * Connects a virtual-goods layer to Google in-app billing through one IabHelper per Activity, and
 * uses it to buy, restore, redeem and consume store purchases. A helper is created when an
 * Activity is created, or at init for the current Activity. The Boolean stored beside it in
 * iapHelpers turns true only once its asynchronous setup succeeds, and billing calls check that
 * flag for the Activity they use. After setup the plugin can cache product details and register a
 * purchases-updated receiver. It also finishes transactions left in Checkout state, reports redeem
 * candidates and consumes consumable goods. Consume passes run one at a time through a queue, and
 * confirmed redeems are remembered in the Store under the store SKU joined with the purchase time,
 * so later scans skip them.
 */
package galnofen.android.impl.plugins;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import galnofen.android.GalnofenException;
import galnofen.android.iap.google.impl.util.IabBroadcastReceiver;
import galnofen.android.iap.google.impl.util.IabHelper;
import galnofen.android.iap.google.impl.util.IabResult;
import galnofen.android.iap.google.impl.util.Inventory;
import galnofen.android.iap.google.impl.util.Purchase;
import galnofen.android.iap.google.impl.util.SkuDetails;
import galnofen.android.impl.ExceptionManager;
import galnofen.android.impl.optout.ChildSafe;
import galnofen.android.impl.plugin.anotations.Plugin;
import galnofen.android.impl.plugin.callbacks.ActivityLifecycleCallback;
import galnofen.android.impl.services.Store;
import galnofen.android.impl.util.Logger;
import galnofen.android.virtualgood.AppStoreNotAvailableException;
import galnofen.android.virtualgood.PurchaseFailedException;
import galnofen.android.virtualgood.RestoreFailedException;
import galnofen.android.virtualgood.VirtualGood;
import galnofen.android.virtualgood.VirtualGoodAlreadyOwnedException;
import galnofen.android.virtualgood.VirtualGoodNotFoundException;
import galnofen.android.virtualgood.VirtualGoodsException;
import galnofen.android.virtualgood.impl.data.IapAppStoreLocalizedData;
import galnofen.android.virtualgood.impl.data.IapPurchase;
import galnofen.android.virtualgood.impl.data.IapRedeem;
import galnofen.android.virtualgood.impl.data.IapRestore;
import galnofen.android.virtualgood.impl.data.IapTransaction;
import galnofen.android.virtualgood.impl.plugin.BaseIapPlugin;
import galnofen.android.virtualgood.impl.plugin.interfaces.IapPlugin;
import galnofen.android.virtualgood.impl.plugin.interfaces.IapRedeemCallback;
import galnofen.android.virtualitem.VirtualItemBundle;
import galnofen.android.virtualitem.VirtualItemType;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the IAP plugin contract for Google billing and receives Activity lifecycle events, so
 * billing helpers are created and disposed along with each Activity.
 */
@Plugin(preload = true, version = "5.8.0")
@ChildSafe
public class GoogleiapPlugin extends BaseIapPlugin implements IapPlugin, galnofen.android.impl.plugin.interfaces.Plugin, ActivityLifecycleCallback {
    /***********************************************************************
     * Properties
     ***********************************************************************/

    private Logger LOGGER = new Logger(GoogleiapPlugin.class);
    /**
     * Receiver for purchases-updated broadcasts. It is a single field shared by all activities, so
     * it holds only the most recently registered receiver, and onDestroy unregisters that one from
     * whichever Activity is being destroyed.
     */
    private IabBroadcastReceiver broadcastReceiver;
    /**
     * Maps each Activity to its billing helper and a readiness flag. The flag is false from
     * creation until the setup callback reports success. Callers treat a missing entry or a false
     * flag as billing not ready.
     */
    private ConcurrentHashMap<Activity,Pair<IabHelper,Boolean>> iapHelpers = new ConcurrentHashMap<Activity, Pair<IabHelper,Boolean>>();
    private boolean billingSupported = false;
    /**
     * Restore requests whose inventory query was started without throwing; restorePurchase appends
     * them.
     */
    private CopyOnWriteArrayList<IapRestore> restoreRequests = new CopyOnWriteArrayList<IapRestore>();
    /**
     * Store product details keyed by store SKU. updateSkuDetails fills it, and it is read for
     * local price data and localized store info.
     */
    private IapProducts iapProducts = new IapProducts();
    /**
     * Lets only one inventory query and consume sequence run at a time; the others wait in its
     * queue.
     */
    private PackageConsumeManager packageConsumeManager = new PackageConsumeManager();
    /**
     * Envar key that turns on the redeem receiver and redeem reporting. Both reads default to true
     * when the key is absent.
     */
    private String KEY_IS_PROMO_CODE_SUPPORT = "isPromoCodeSupport";

    @Override
    public void init() {
        super.init();
        // Only the Activity that is current at init gets a helper here. Later activities get
        // theirs from onCreate, and a null current Activity is skipped.
        initIabHelper(getGalnofenServices().getActivityLifecycleHandler().getCurrentActivity());

    }

    /**
     * Creates and starts an IabHelper for the Activity unless the Activity is null or already
     * mapped, so calls from both init and onCreate for one Activity create a single helper. Stored
     * "google" purchases are loaded on every call, before that check. All later work happens in
     * nested async callbacks: setup, then an inventory query that settles pending purchases,
     * collects redeem candidates and consumes consumables.
     */
    private void initIabHelper(final Activity activity){
        loadIapPurchases("google");
        if(activity != null && !iapHelpers.containsKey(activity)){

            try{
                final IabHelper iabHelper = new IabHelper(getGalnofenContext().getContext());
                // The entry is stored with a false flag before setup starts. This stops a second
                // helper from being made for this Activity while setup is running, and keeps
                // callers treating the helper as not ready until the callback replaces the flag.
                iapHelpers.put(activity, new Pair<IabHelper, Boolean>(iabHelper, false));
                iabHelper.enableDebugLogging(isDebug());
                // Start setup. This is asynchronous and the specified listener
                // will be called once setup completes.
                LOGGER.d("Starting setup.");
                iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                    public void onIabSetupFinished(IabResult result) {
                        // The setup result is written back only if the entry still exists. If
                        // onDestroy removed the Activity during setup, the disposed helper is not
                        // put back.
                        Pair<IabHelper,Boolean> pair = iapHelpers.get(activity);
                        if(pair != null){
                            // Pair is immutable, so readiness is changed by replacing the whole
                            // map entry.
                            iapHelpers.put(activity,new Pair<IabHelper, Boolean>(iabHelper,result.isSuccess()));
                        }
                        LOGGER.d("Setup finished.");
                        // A setup failure only logs a warning. The helper stays mapped with a
                        // false flag, so billing calls for this Activity keep treating it as
                        // unavailable.
                        if (!result.isSuccess()) {
                            LOGGER.w("Problem setting up in-app billing: " + result);
                            return;
                        }
                        else{
                            LOGGER.d("Setup successful.");
                            // Product details are cached only when the skProductCache envar is
                            // true; optBoolean yields false when the key is missing.
                            if(getEnvars().optBoolean("skProductCache")){
                                updateSkuDetails();
                            }

                            if(getEnvars().optBoolean(KEY_IS_PROMO_CODE_SUPPORT, true)){
                                registerRedeemReceiver(activity);
                            }

                            try{
                                // The inventory query starts right after the optional receiver
                                // registration. An IllegalStateException from the helper is
                                // logged, and the rest of this setup work is skipped.
                                iabHelper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {
                                    @Override
                                    public void onQueryInventoryFinished(IabResult result, Inventory inv) {
                                        // On a failed query nothing is settled, and pending
                                        // purchases stay in Checkout state until a later setup
                                        // scan.
                                        if(result.isSuccess()){
                                            // complete processing transaction before redeeming
                                            Map<String, IapPurchase> purchaseMap = getIapPurchaseMap();
                                            Collection<IapPurchase> iapPurchases = purchaseMap.values();
                                            ArrayList<Purchase> processedPurchases = new ArrayList<Purchase>();

                                            // A stored purchase still in Checkout whose store SKU
                                            // appears in the inventory is completed here: the
                                            // local price is filled in if missing, the signed data
                                            // and signature are attached, and the listener is told
                                            // of success. For example, a transaction that
                                            // requestPurchase saved before the app stopped
                                            // mid-checkout is found and reported by this loop on
                                            // the next setup.
                                            for (IapPurchase iapPurchase : iapPurchases) {
                                                if (iapPurchase.getIapTransaction().getTransactionState() == IapTransaction.TransactionState.Checkout) {
                                                    try{
                                                        Purchase purchase = inv.getPurchase(iapPurchase.getIapTransaction().getAppStoreSku());
                                                        if(purchase!=null){
                                                            appendLocalPriceDetails(iapPurchase);
                                                            iapPurchase.getIapTransaction().setPurchaseResponse(getPurchaseResponse(purchase.getOriginalJson(), purchase.getSignature()).toString());
                                                            iapPurchase.getIapPurchaseListener().onIapSuccess(iapPurchase);
                                                            processedPurchases.add(purchase);
                                                        }
                                                    } catch (Exception e) {
                                                        LOGGER.d(e);
                                                        // An exception while completing one pending purchase
                                                        // fails only that purchase with a
                                                        // PurchaseFailedException; the loop goes on with the
                                                        // rest.
                                                        GalnofenException vse = ExceptionManager.newException(PurchaseFailedException.class, e);
                                                        iapPurchase.getIapPurchaseListener().onIapFailed(iapPurchase,vse);
                                                    }
                                                }
                                            }

                                            // process items to be consumed
                                            ArrayList<Purchase> consumablePurchases = new ArrayList<Purchase>();
                                            IapRedeemCallback callback = getCallbackCenter().getCallback(IapRedeemCallback.class);
                                            IapRedeem iapRedeem = new IapRedeem("googleiap");
                                            // Each owned "inapp" purchase that maps to a known
                                            // virtual good falls into one of two groups. If it was
                                            // completed just above, or has a non-empty developer
                                            // payload or order id, it is consumed when its first
                                            // bundle item is Consumable. Otherwise it is a redeem
                                            // candidate, kept unless confirmRedeem already stored
                                            // its key.
                                            for(Purchase purchase : inv.getAllPurchases()) {
                                                if(purchase.getItemType().equals("inapp")){
                                                    String appStoreSku = purchase.getSku();
                                                    String appSku = getAppSku(appStoreSku);
                                                    if(appSku!=null){
                                                        VirtualGood virtualGood = getVirtualGood(appSku);
                                                        if(virtualGood != null){
                                                            if(processedPurchases.contains(purchase) || !purchase.getDeveloperPayload().equals("")
                                                                    || !purchase.getOrderId().equals("")) {
                                                                if(virtualGood.getVirtualItemBundle().getVirtualItemAndQuantities().get(0).getVirtualItem().getType() == VirtualItemType.Consumable){
                                                                    consumablePurchases.add(purchase);
                                                                }
                                                            }else {
                                                                Store store = getGalnofenServices().getStore();
                                                                long purchaseTime = purchase.getPurchaseTime();
                                                                // The key is the store SKU with the purchase time
                                                                // appended, the same key confirmRedeem writes. For
                                                                // example, SKU "gems_10" with purchase time 12345
                                                                // gives "gems_1012345". A non-null stored value
                                                                // means the redeem was already confirmed.
                                                                String value = store.get(appStoreSku + purchaseTime, GoogleiapPlugin.class);
                                                                if (value == null) {
                                                                    iapRedeem.addSku(new IapRedeem.Sku(appSku, appStoreSku, getPurchaseResponse(purchase.getOriginalJson(), purchase.getSignature())));
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }

                                            // Candidates are reported only when the promo code
                                            // envar is on (default true) and at least one SKU was
                                            // collected.
                                            if(getEnvars().optBoolean(KEY_IS_PROMO_CODE_SUPPORT, true) && iapRedeem.getSkus().size()>0){
                                                callback.onIapRedeemSuccess(iapRedeem);
                                            }

                                            // process consume
                                            if(consumablePurchases.size()>0){
                                                // These consumables go straight to consumePurchase
                                                // rather than through packageConsumeManager. Its
                                                // completion still calls consumeSuccess, which
                                                // clears the in-progress flag and runs the next
                                                // queued consume task.
                                                consumePurchase(consumablePurchases);
                                            }
                                        } else {
                                            LOGGER.d("Query inv fail");
                                        }
                                    }
                                });
                            } catch (IllegalStateException e) {
                                LOGGER.d(e);
                            }
                        }
                    }

                });


            }
            catch (IllegalStateException e){
                LOGGER.d(e);
            }
        }
    }

    /**
     * Registers a purchases-updated receiver on the given Activity. On each broadcast it
     * re-queries inventory with that Activity's helper, if ready, and reports redeem candidates.
     * When the helper is not ready the broadcast is only logged, and candidates are picked up at
     * the next setup scan.
     */
    private void registerRedeemReceiver(final Activity activity) {
        broadcastReceiver = new IabBroadcastReceiver(new IabBroadcastReceiver.IabBroadcastListener(){
            public void receivedBroadcast() {
                LOGGER.d("receivedBroadcast PURCHASES_UPDATED");
                if(iapHelpers.containsKey(activity) && iapHelpers.get(activity).second){
                    iapHelpers.get(activity).first.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {
                        @Override
                        public void onQueryInventoryFinished(IabResult result, Inventory inv) {
                            IapRedeemCallback callback = getCallbackCenter().getCallback(IapRedeemCallback.class);
                            IapRedeem iapRedeem = new IapRedeem("googleiap");
                            try{
                                LOGGER.d("IabRedeemProxy query inventory finished");
                                if(result.isSuccess()){
                                    // Unlike the setup scan, this loop does not filter by item
                                    // type and consumes nothing; it only collects redeem
                                    // candidates.
                                    for(Purchase purchase : inv.getAllPurchases()) {
                                        String appStoreSku = purchase.getSku();
                                        String packageId = getAppSku(appStoreSku);
                                        if(packageId != null){
                                            VirtualGood virtualGood = getVirtualGood(packageId);
                                            if(virtualGood != null){
                                                // Only purchases with both an empty developer
                                                // payload and an empty order id are candidates.
                                                // Those already confirmed under their Store key are
                                                // skipped.
                                                if(purchase.getDeveloperPayload().equals("") && purchase.getOrderId().equals("")) {
                                                    Store store = getGalnofenServices().getStore();
                                                    long purchaseTime = purchase.getPurchaseTime();
                                                    String value = store.get(appStoreSku + purchaseTime, GoogleiapPlugin.class);
                                                    if (value == null) {
                                                        iapRedeem.addSku(new IapRedeem.Sku(packageId, appStoreSku, getPurchaseResponse(purchase.getOriginalJson(), purchase.getSignature())));
                                                    }
                                                }
                                            }
                                        }

                                    }
                                    // This path does not re-check the promo code envar, because
                                    // the receiver is only registered when that envar is on.
                                    if(iapRedeem.getSkus().size()>0){
                                        callback.onIapRedeemSuccess(iapRedeem);
                                    }
                                }else{
                                    // A failed query and an exception during the scan both end in
                                    // onIapRedeemFailed, with a RestoreFailedException carrying
                                    // the query result message.
                                    iapRedeem.setGalnofenException(ExceptionManager.newException(RestoreFailedException.class,result.getMessage()));
                                    callback.onIapRedeemFailed(iapRedeem);
                                }

                            }catch (Exception e){
                                iapRedeem.setGalnofenException(ExceptionManager.newException(RestoreFailedException.class,result.getMessage()));
                                callback.onIapRedeemFailed(iapRedeem);
                            }
                        }
                    });
                }
                else{
                    LOGGER.d("IabHelper is not ready. Items will be redeemed next time.");
                }
            }
        });
        IntentFilter broadcastFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
        // The receiver is registered on this Activity, and onDestroy later unregisters the field
        // from the Activity being destroyed.
        activity.registerReceiver(broadcastReceiver,broadcastFilter);
        LOGGER.d("PURCHASES_UPDATED receiver registered");
    }

    /**
     * Asks the store for product details of every virtual good that has a store SKU, using the
     * current Activity's ready helper. Goods whose first bundle item is Consumable or
     * NonConsumable go in the in-app list. All others, including goods with an empty bundle, go in
     * the subscription list, and goods with no store SKU are left out. IapProducts.cache reports
     * the outcome through the virtual goods update callback.
     */
    @Override
    protected void updateSkuDetails(){
        Activity activity = getGalnofenServices().getActivityLifecycleHandler().getCurrentActivity();
        if(activity != null && iapHelpers.containsKey(activity) && iapHelpers.get(activity).second){

            ArrayList<String> inappList = new ArrayList<String>();
            ArrayList<String> subList = new ArrayList<String>();
            ArrayList<VirtualGood> virtualGoods = getAllVirtualGoods();
            for(VirtualGood virtualGood : virtualGoods){
                String appStoreSku = getAppStoreSku(virtualGood.getVirtualGoodId());
                if(virtualGood != null && virtualGood.getVirtualItemBundle().getVirtualItemAndQuantities().size() > 0 && (virtualGood.getVirtualItemBundle().getVirtualItemAndQuantities().get(0).getVirtualItem().getType().equals(VirtualItemType.Consumable) || virtualGood.getVirtualItemBundle().getVirtualItemAndQuantities().get(0).getVirtualItem().getType().equals(VirtualItemType.NonConsumable))) {
                    if(appStoreSku != null)
                        inappList.add(appStoreSku);
                }
                else{
                    if(appStoreSku != null)
                        subList.add(appStoreSku);
                }
            }
            iapProducts.cache(inappList,subList,iapHelpers.get(activity).first);

        }
        else{
            // Without a ready helper for the current Activity, the update callback is told at once
            // that the store is unavailable.
            LOGGER.d("setup not finished");
            getVirtualGoodsUpdateCallback().onVirtualGoodsUpdate(
                    ExceptionManager.newException(AppStoreNotAvailableException.class));
        }
    }

    @Override
    public void onCreate(Activity activity, Bundle savedInstanceState) {
        super.onCreate(activity, savedInstanceState);
        // The base class handles the Activity first. initIabHelper then skips an Activity that
        // already got a helper at init.
        initIabHelper(activity);
    }

    /**
     * Disposes and removes this Activity's helper, then unregisters the shared receiver, ignoring
     * the case where it is not registered here.
     */
    @Override
    public void onDestroy(Activity activity) {
        LOGGER.d("Destroying helper.");
        if(iapHelpers.containsKey(activity)){
            iapHelpers.get(activity).first.dispose();
            iapHelpers.remove(activity);
        }
        try{
            // unregisterReceiver throws IllegalArgumentException when this receiver is not
            // registered with this Activity, for example when the promo code envar was off or
            // another Activity registered the receiver last. That case is only logged.
            activity.unregisterReceiver(broadcastReceiver);
        }
        catch (IllegalArgumentException e){
            LOGGER.d("IabBroadcastReceiver already unregistered.");
        }
        super.onDestroy(activity);
    }

    /**
     * The Activity's ready helper gets the first chance at the result of a flow it launched, and
     * only results it does not handle reach the base class. Without a ready helper the result is
     * logged and dropped.
     */
    @Override
    public void onActivityResult(Activity activity,int requestCode, int resultCode, Intent data) {
        LOGGER.d("onActivityResult(" + requestCode + "," + resultCode + "," + data);
        if(iapHelpers.containsKey(activity) && iapHelpers.get(activity).second){
            IabHelper iabHelper = iapHelpers.get(activity).first;
            if (!iabHelper.handleActivityResult(requestCode, resultCode, data)) {
                try{
                    super.onActivityResult(activity,requestCode, resultCode, data);
                    LOGGER.d("onActivityResult not handled by IABUtil.");
                }
                catch (IllegalStateException e){
                    LOGGER.d(e);
                }
            }
            else {
                LOGGER.d("onActivityResult handled by IABUtil.");
            }
        }
        else{
            LOGGER.d("setup not finished");
        }
    }

    /**
     * Starts a purchase after the base class accepts it. The transaction is saved with local price
     * details before the flow starts, so a purchase left in Checkout can be matched by the next
     * setup scan. Throws AppStoreNotAvailableException when the purchase's Activity has no ready
     * helper, and VirtualGoodNotFoundException for an unknown good or an empty bundle. Helper
     * IllegalStateExceptions are wrapped in VirtualGoodsException.
     */
    @Override
    public void requestPurchase(IapPurchase iapPurchase ) throws VirtualGoodsException {
        super.requestPurchase(iapPurchase);
        appendLocalPriceDetails(iapPurchase);
        iapPurchase.getManager().getIapStore().save(iapPurchase.getIapTransaction());
        try {
            if(iapPurchase.getActivity()!=null && iapHelpers.containsKey(iapPurchase.getActivity()) && iapHelpers.get(iapPurchase.getActivity()).second){
                IabHelper iabHelper = iapHelpers.get(iapPurchase.getActivity()).first;
                String requestId = iapPurchase.getIapTransaction().getTransactionId();

                VirtualGood virtualGood = getVirtualGood(iapPurchase.getIapTransaction().getAppSku());
                if(virtualGood != null && virtualGood.getVirtualItemBundle().getVirtualItemAndQuantities().size()>0) {
                    // Consumable and NonConsumable goods use the in-app flow, and every other item
                    // type uses the subscription flow. In both, the request code is a random value
                    // from 1 to 65535 and the transaction id is passed as the last argument.
                    if(virtualGood.getVirtualItemBundle().getVirtualItemAndQuantities().get(0).getVirtualItem().getType().equals(VirtualItemType.Consumable) || virtualGood.getVirtualItemBundle().getVirtualItemAndQuantities().get(0).getVirtualItem().getType().equals(VirtualItemType.NonConsumable))
                        iabHelper.launchPurchaseFlow(iapPurchase.getActivity(), iapPurchase.getIapTransaction().getAppStoreSku(), new SecureRandom().nextInt(65535) + 1, new IabPurchaseProxy(iapPurchase), requestId);
                    else
                        iabHelper.launchSubscriptionPurchaseFlow(iapPurchase.getActivity(), iapPurchase.getIapTransaction().getAppStoreSku(), new SecureRandom().nextInt(65535) + 1, new IabPurchaseProxy(iapPurchase), requestId);
                }
                else{
                    throw ExceptionManager.newException(VirtualGoodNotFoundException.class, "sku : " + iapPurchase.getIapTransaction().getAppSku());
                }
            }
            else{
                throw ExceptionManager.newException(AppStoreNotAvailableException.class);
            }
        }
        catch (IllegalStateException e){
            throw ExceptionManager.wrapException(VirtualGoodsException.class, e);
        }
    }

    /**
     * Queries inventory with the current Activity's ready helper and lets IabRestoreProxy fill in
     * and report the restore. Without a ready helper, or when the helper throws
     * IllegalStateException, the listener gets onIapRestoreFailed with a RestoreFailedException
     * straight away.
     */
    @Override
    public void restorePurchase(IapRestore iapRestore){
        try{
            Activity activity = getGalnofenServices().getActivityLifecycleHandler().getCurrentActivity();
            if(activity!=null && iapHelpers.containsKey(activity) && iapHelpers.get(activity).second) {
                IabHelper iabHelper = iapHelpers.get(activity).first;
                iabHelper.queryInventoryAsync(new IabRestoreProxy(iapRestore));
                // The request is recorded only after the query call returned without throwing.
                restoreRequests.add(iapRestore);
            }
            else{
                iapRestore.setGalnofenException(ExceptionManager.newException(RestoreFailedException.class));
                iapRestore.getIapRestoreListener().onIapRestoreFailed(iapRestore);
            }
        }
        catch (IllegalStateException e){
            LOGGER.d(e);
            iapRestore.setGalnofenException(ExceptionManager.newException(RestoreFailedException.class,e));
            iapRestore.getIapRestoreListener().onIapRestoreFailed(iapRestore);
        }
    }

    /**
     * Consumes one purchase with the current Activity's ready helper. The completion callback
     * calls consumeSuccess whether or not consumption worked, so the current pass ends either way.
     * When the helper is missing, not ready or throws, a new PackageConsumeRunnable is queued
     * through consumeFail for the next consume start.
     */
    private void consumePurchase(Purchase info) {
        try{
            Activity activity = getGalnofenServices().getActivityLifecycleHandler().getCurrentActivity();
            if(activity!=null && iapHelpers.containsKey(activity) && iapHelpers.get(activity).second){
                IabHelper iabHelper = iapHelpers.get(activity).first;
                iabHelper.consumeAsync(info, new IabHelper.OnConsumeFinishedListener() {
                    public void onConsumeFinished(Purchase purchase, IabResult result) {
                        LOGGER.d("Consumption finished. Purchase: " + purchase + ", result: " + result);
                        if(result.isSuccess()){
                            LOGGER.d("Consumption successful. Provisioning.");
                        }
                        else{
                            LOGGER.e("Error while consuming: " + result);
                        }

                        LOGGER.d("End consumption flow.");
                        consumeSuccess();
                    }
                });
            }
            else{
                LOGGER.d("Consume failed. IapHelper is not ready.");
                consumeFail(new PackageConsumeRunnable());
            }
        }
        catch (IllegalStateException e1){
            LOGGER.d("Consume failed. IapHelper is not ready.");
            consumeFail(new PackageConsumeRunnable());
        }
    }

    /**
     * Batch form of consumePurchase. The results iterator drives the loop and the purchase
     * iterator is advanced in step, pairing each result with its purchase. After logging every
     * outcome, consumeSuccess is called once for the whole batch.
     */
    private void consumePurchase(List<Purchase> infos) {
        try{
            Activity activity = getGalnofenServices().getActivityLifecycleHandler().getCurrentActivity();
            if(activity != null && iapHelpers.containsKey(activity) && iapHelpers.get(activity).second){
                IabHelper iabHelper = iapHelpers.get(activity).first;
                iabHelper.consumeAsync(infos, new IabHelper.OnConsumeMultiFinishedListener() {
                    @Override
                    public void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results) {
                        Iterator<IabResult> resultIterator = results.iterator();
                        Iterator<Purchase> purchaseIterator = purchases.iterator();
                        while (resultIterator.hasNext()){
                            IabResult result = resultIterator.next();
                            Purchase purchase = purchaseIterator.next();
                            LOGGER.d("Consumption finished. Purchase: " + purchase + ", result: " + result);
                            if(result.isSuccess()){
                                LOGGER.d("Consumption successful. Provisioning.");
                            }
                            else{
                                LOGGER.e("Error while consuming: " + result);
                            }

                            LOGGER.d("End consumption flow.");
                        }
                        consumeSuccess();
                    }
                });
            } else{
                LOGGER.d("Consume failed. IapHelper is not ready.");
                consumeFail(new PackageConsumeRunnable());
            }
        }catch (IllegalStateException e) {
            LOGGER.d(e);
            consumeFail(new PackageConsumeRunnable());
        }
    }

    /**
     * Readiness depends only on the base class SKU mappings, not on helper setup; requestPurchase
     * checks the helper itself.
     */
    @Override
    public boolean isPurchaseReady() {
        return super.isSkuMappingsAvailable();
    }

    /**
     * Builds localized store data from cached product details. It returns null when no details are
     * cached for the good's store SKU or when any step throws. The price is price_amount_micros
     * divided by one million (990000 micros gives 0.99) and is written to both price and value.
     * When the original JSON is empty, only localPrice and productTitle are set.
     */
    @Override
    public IapAppStoreLocalizedData getIapAppStoreInfo(String packageId) {
        IapAppStoreLocalizedData appStoreInfo = null;
        try{
            SkuDetails skuDetails = iapProducts.get(getAppStoreSku(packageId));
            if(skuDetails!=null) {
                JSONObject info = new JSONObject();
                info.put("localPrice", skuDetails.getPrice());
                info.put("productTitle", skuDetails.getTitle());
                String originalJson = skuDetails.getOriginalJson();
                if(!TextUtils.isEmpty(originalJson)){
                    JSONObject skuJson = new JSONObject(originalJson);
                    info.put("currency", skuDetails.getCurrencyCode());
                    // A missing or non-numeric micros field makes parseLong throw, which is caught
                    // below, so the method returns null.
                    double price = (double) Long.parseLong(skuJson.optString("price_amount_micros")) / 1000000;
                    info.put("price", price);
                    info.put("value", price);
                }
                else{
                    LOGGER.d("Original json of sku details is not found.");
                }
                appStoreInfo =  new IapAppStoreLocalizedData(info);
            }
        }
        catch (Exception e){
            LOGGER.d(e);
        }
        return appStoreInfo;
    }

    @Override
    public void consumePackages() {
        // Queues a consume pass. It runs now if no pass is in progress, otherwise after the
        // running pass ends.
        packageConsumeManager.startConsumePackages();
    }

    /**
     * Marks each redeemed SKU as confirmed by saving its JSON under the store SKU plus the
     * purchase time read from its signed data. That is the key the setup scan and the broadcast
     * receiver check, so these purchases are not offered again. A SKU whose signed data cannot be
     * parsed or lacks purchaseTime is logged and not saved. A consume pass is queued afterwards.
     */
    @Override
    public void confirmRedeem(IapRedeem iapRedeem){
        Store store = getGalnofenServices().getStore();
        for (IapRedeem.Sku sku : iapRedeem.getSkus()){
            try{
                String signedData = sku.getPurchaseResponse().getString("signedData");
                JSONObject extraData = new JSONObject(signedData);
                long purchaseTime = extraData.getLong("purchaseTime");
                store.save(sku.getAppStoreSku() + purchaseTime, sku.toJson().toString(), GoogleiapPlugin.class);
            }
            catch (JSONException exception){
                LOGGER.w("Failed to save IapRedeem Sku.",exception);
            }
        }
        packageConsumeManager.startConsumePackages();
    }

    /**
     * Wraps the store's signed purchase JSON and its signature into the response object used by
     * transactions, redeems and restores. A JSONException is ignored, and the object is returned
     * as built so far.
     */
    private JSONObject getPurchaseResponse(String signedData, String signature) {
        JSONObject jsonObject = new JSONObject();
        try{
            jsonObject.put("signedData", signedData);
            jsonObject.put("signature", signature);
        }catch (JSONException e) {
        }
        return jsonObject;
    }

    /**
     * Ends the current consume pass and runs the next queued task, if any.
     */
    public void consumeSuccess() {
        packageConsumeManager.endConsumePackages();
    }

    /**
     * Unlike consumeSuccess, this does not call executeNext, so a task that just failed is not
     * re-run at once.
     */
    public void consumeFail(Runnable runnable) {
        // the task waits in the queue for the next start of consumption
        packageConsumeManager.taskQueue.offer(runnable);
        // Clearing the flag lets the next startConsumePackages run a queued task.
        packageConsumeManager.consumeInProgress.set(false);
    }

    /**
     * Fills the transaction's local price from cached product details only when none is set. This
     * way the calls at checkout, at purchase completion and in the setup scan do not overwrite
     * each other. Everything except digits, dots and commas is stripped from the price, and
     * everything except letters from the currency code: "$1,299.00" becomes "1,299.00" and "USD"
     * stays "USD". If both are empty, the local price stays unset.
     */
    private void appendLocalPriceDetails(IapPurchase iapPurchase){
        if(iapPurchase.getIapTransaction().getLocalPrice() == null) {
            try {
                SkuDetails detail = iapProducts.get(iapPurchase.getIapTransaction().getAppStoreSku());
                if (detail != null) {
                    JSONObject localPrice = new JSONObject();
                    if (!TextUtils.isEmpty(detail.getPrice()))
                        localPrice.put("value", detail.getPrice().replaceAll("[^\\d.,]+", ""));
                    if (!TextUtils.isEmpty(detail.getCurrencyCode()))
                        localPrice.put("ccy", detail.getCurrencyCode().replaceAll("[^A-Za-z]+", ""));
                    if (localPrice.length() != 0)
                        iapPurchase.getIapTransaction().setLocalPrice(localPrice);
                }
            } catch (JSONException e) {
            }
        }
    }
    /***********************************************************************
     * Inner Classes
     ***********************************************************************/
    private class IabPurchaseProxy implements IabHelper.OnIabPurchaseFinishedListener{
        private IapPurchase iapPurchase;
        public IabPurchaseProxy(IapPurchase iapPurchase){
            this.iapPurchase = iapPurchase;
        }

        /**
         * Maps the helper's purchase result onto the IAP listener. Response -1005 becomes a
         * cancel, response 7 a VirtualGoodAlreadyOwnedException, and any other failure a
         * PurchaseFailedException with the result message. On success the response data is
         * attached. Only a transaction still in Checkout starts a consume pass and is reported as
         * successful; other states are just logged.
         */
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase info) {
            if(result.isFailure()){
                if(result.getResponse() == -1005){
                    iapPurchase.getIapPurchaseListener().onIapCanceled(iapPurchase);
                }
                else if(result.getResponse()==7){
                    iapPurchase.getIapPurchaseListener().onIapFailed(iapPurchase, ExceptionManager.newException(VirtualGoodAlreadyOwnedException.class, "sku : " + iapPurchase.getIapTransaction().getAppSku()));
                }
                else{
                    iapPurchase.getIapPurchaseListener().onIapFailed(iapPurchase, ExceptionManager.newException(PurchaseFailedException.class, result.getMessage()));
                }
            }
            else{
                appendLocalPriceDetails(iapPurchase);
                iapPurchase.getIapTransaction().setPurchaseResponse(getPurchaseResponse(info.getOriginalJson(),info.getSignature()).toString());
                if(iapPurchase.getIapTransaction().getTransactionState() == IapTransaction.TransactionState.Checkout){
                    // The consume pass is queued before the listener is told of success.
                    packageConsumeManager.startConsumePackages();
                    iapPurchase.getIapPurchaseListener().onIapSuccess(iapPurchase);
                } else {
                    LOGGER.d("do not handle transaction state other than CHECKOUT");
                }
            }
        }
    }

    private class IabRestoreProxy implements IabHelper.QueryInventoryFinishedListener{
        private IapRestore iapRestore;
        public IabRestoreProxy(IapRestore iapRestore){
            this.iapRestore = iapRestore;
        }

        /**
         * Adds every owned purchase of a known virtual good whose first bundle item is not
         * Consumable, and reports success even when nothing matched. A failed query or any
         * exception during the scan reports onIapRestoreFailed with a RestoreFailedException
         * holding the query result message.
         */
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inv) {
            try{
                LOGGER.d("IabRestoreProxy query inventory finished");
                if(result.isSuccess()){
                    for(Purchase purchase : inv.getAllPurchases()) {
                        String appStoreSku = purchase.getSku();
                        String packageId = getAppSku(appStoreSku);
                        if(packageId != null){
                            VirtualGood virtualGood = getVirtualGood(packageId);
                            if(virtualGood != null){
                                VirtualItemBundle virtualItemBundle = virtualGood.getVirtualItemBundle();
                                VirtualItemType type = virtualItemBundle.getVirtualItemAndQuantities().get(0).getVirtualItem().getType();
                                if(virtualItemBundle.getVirtualItemAndQuantities().size() > 0 && !VirtualItemType.Consumable.equals(type)){
                                    iapRestore.addSku(new IapRestore.Sku(packageId,appStoreSku,getPurchaseResponse(purchase.getOriginalJson(), purchase.getSignature())));
                                }
                            }
                        }
                    }
                    iapRestore.getIapRestoreListener().onIapRestoreSuccess(iapRestore);
                }else{
                    iapRestore.setGalnofenException(ExceptionManager.newException(RestoreFailedException.class,result.getMessage()));
                    iapRestore.getIapRestoreListener().onIapRestoreFailed(iapRestore);
                }
            }catch (Exception e){
                iapRestore.setGalnofenException(ExceptionManager.newException(RestoreFailedException.class,result.getMessage()));
                iapRestore.getIapRestoreListener().onIapRestoreFailed(iapRestore);
            }
        }
    }

    /**
     * Product details fetched from the store, keyed by store SKU and read through get.
     */
    private class IapProducts {
        private HashMap<String, SkuDetails> productList = new HashMap<String, SkuDetails>();

        /**
         * Polls the helper's blocking queryInventory on a Timer thread, once at the start and then
         * every queryRetryInterval ms (default 3000). Each in-app SKU is removed from inappSkus as
         * its details arrive. A second timer fires once after queryTimeout ms (default 30000).
         * Subscription SKUs are queried but neither cached nor waited for.
         */
        public void cache(final List<String> inappSkus, final List<String> subSkus, final IabHelper iabHelper){
            final Timer timer = new Timer();
            Timer timeout = new Timer();
            try {
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        try {
                            // A blocking call made on the timer's background thread. An exception
                            // in one poll is logged, and the next scheduled poll tries again.
                            Inventory inventory = iabHelper.queryInventory(true, inappSkus, subSkus);
                            Iterator<String> iterator = inappSkus.iterator();
                            while(iterator.hasNext()){
                                String sku = iterator.next();
                                SkuDetails skuDetails = inventory.getSkuDetails(sku);
                                if(skuDetails!=null){
                                    cache(skuDetails);
                                    // Removing through the iterator shrinks the caller's list,
                                    // which is the same list the timeout task checks. Once it is
                                    // empty, details are marked cached, success is reported and
                                    // polling stops.
                                    iterator.remove();
                                }
                            }
                            if(inappSkus.size()<=0){
                                isPackagesDetailsCached = true;
                                getVirtualGoodsUpdateCallback().onVirtualGoodsUpdate(null);
                                timer.cancel();
                                timer.purge();
                            }
                        } catch (Exception e) {
                            LOGGER.d(e);
                        }
                    }
                }, 0, getEnvars().optLong("queryRetryInterval", 3000));
                // At the deadline, if in-app SKUs are still missing, polling stops and
                // AppStoreNotAvailableException is reported. If the list is empty, the cached flag
                // is set and success is reported.
                timeout.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        if(inappSkus.size()>0){
                            if (timer != null){
                                timer.cancel();
                                timer.purge();
                                getVirtualGoodsUpdateCallback().onVirtualGoodsUpdate(
                                        ExceptionManager.newException(AppStoreNotAvailableException.class));
                            }
                        }
                        else{
                            isPackagesDetailsCached = true;
                            getVirtualGoodsUpdateCallback().onVirtualGoodsUpdate(null);
                        }
                    }
                }, getEnvars().optLong("queryTimeout", 30000));
            }
            catch (IllegalStateException e) {
                // A scheduling failure is reported to the update callback as a
                // VirtualGoodsException.
                LOGGER.d(e);
                getVirtualGoodsUpdateCallback().onVirtualGoodsUpdate(
                        ExceptionManager.newException(VirtualGoodsException.class,e));
            }
        }

        private void cache(SkuDetails skuDetails){
            productList.put(skuDetails.getSku(), skuDetails);
        }

        /**
         * Returns null for a SKU with no cached details, which callers treat as no local data.
         */
        public SkuDetails get(String appStoreSku){
            return productList.get(appStoreSku);
        }
    }

    /**
     * Runs consume tasks one at a time. consumeInProgress stays true from the moment a task starts
     * until consumeSuccess or consumeFail clears it, so tasks queued in the meantime wait. Every
     * started task has to end in one of those two calls for later tasks to run.
     */
    private class PackageConsumeManager{
        private ConcurrentLinkedQueue<Runnable> taskQueue = new ConcurrentLinkedQueue<Runnable>();
        private AtomicBoolean consumeInProgress = new AtomicBoolean(false);

        private void startConsumePackages(){
            // Each start adds a new task, so several starts during one pass lead to that many
            // later passes.
            taskQueue.offer(new PackageConsumeRunnable());
            executeNext();
        }

        private void endConsumePackages(){
            consumeInProgress.set(false);
            LOGGER.d("end consume");
            executeNext();
        }

        /**
         * Synchronized so two threads cannot both see the flag clear and start tasks together. The
         * task runs on the caller's thread, but its consume work is asynchronous and ends later
         * through consumeSuccess or consumeFail.
         */
        synchronized private void executeNext(){
            if(!consumeInProgress.get() && taskQueue.size()>0){
                Runnable runnable = taskQueue.poll();
                if(runnable!=null){
                    consumeInProgress.set(true);
                    runnable.run();
                }
            }
        }
    }

    private class PackageConsumeRunnable implements Runnable{
        /**
         * Queries inventory with the current Activity's ready helper and consumes owned in-app
         * purchases of known goods whose first bundle item is Consumable. With nothing to consume,
         * it ends the pass through consumeSuccess. A failed query, a helper exception, or a
         * missing or unready helper puts this same task back through consumeFail.
         */
        @Override
        public void run(){
            LOGGER.d("start consume");
            final Activity activity = getGalnofenServices().getActivityLifecycleHandler().getCurrentActivity();
            if(activity != null && iapHelpers.containsKey(activity) && iapHelpers.get(activity).second){
                final IabHelper iabHelper = iapHelpers.get(activity).first;
                try{
                    iabHelper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {
                        @Override
                        public void onQueryInventoryFinished(IabResult result, Inventory inv) {
                            LOGGER.d("consumePackages query inventory finished");
                            if(result.isSuccess()){
                                // process items to be consumed
                                ArrayList<Purchase> consumablePurchases = new ArrayList<Purchase>();
                                for(Purchase purchase : inv.getAllPurchases()) {
                                    if(purchase.getItemType().equals("inapp")){
                                        String appStoreSku = purchase.getSku();
                                        String appSku = getAppSku(appStoreSku);
                                        if(appSku!=null){
                                            VirtualGood virtualGood = getVirtualGood(appSku);
                                            if(virtualGood != null){
                                                // Unlike the setup scan, this pass makes no payload
                                                // or order id test, so every consumable in-app
                                                // purchase of a known good is consumed.
                                                if(virtualGood.getVirtualItemBundle().getVirtualItemAndQuantities().get(0).getVirtualItem().getType() == VirtualItemType.Consumable){
                                                    consumablePurchases.add(purchase);
                                                }
                                            }
                                        }
                                    }
                                }

                                // process consume
                                if(consumablePurchases.size()>0){
                                    consumePurchase(consumablePurchases);
                                }
                                else{
                                    consumeSuccess();
                                }
                            }
                            else{
                                LOGGER.d("Query Failed. " + result.getMessage());
                                // PackageConsumeRunnable.this names the enclosing task, because
                                // this inside the anonymous listener would refer to the listener.
                                consumeFail(PackageConsumeRunnable.this);
                            }
                        }
                    });
                }catch (IllegalStateException e){
                    LOGGER.d("Query Failed. " + e.getMessage());
                    consumeFail(this);
                }
            }
            else{
                LOGGER.d("Query Failed. IapHelper is not ready");
                consumeFail(this);
            }
        }
    }
}
