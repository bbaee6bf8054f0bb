/*
 * Stand-in for Google Play's in-app billing service (the Play Store's service behind the intent
 * "com.android.vending.billing.InAppBillingService.BIND", API version 3) and its purchase screen, which cannot
 * run on the host. It answers from a catalogue of SKUs and a list of owned purchases kept in memory, and signs
 * purchase data with a key of its own. Nothing is paid by itself: the purchase screen ends cancelled and nothing
 * is owned unless a test's own call says otherwise (setPurchasesPaid, own).
 *
 * A test registers it under Robolectric with register(application) before the app binds to it.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Shadows;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowActivity;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class GooglePlayBillingService extends IInAppBillingService.Stub {

    private static final String PLAY_PACKAGE = "com.android.vending";
    private static final String ACTION_BIND = "com.android.vending.billing.InAppBillingService.BIND";
    private static final String ACTION_PURCHASE_SCREEN = "com.android.vending.billing.PURCHASE";

    private static final int RESULT_OK = 0;
    private static final int RESULT_USER_CANCELED = 1;
    private static final int RESULT_BILLING_UNAVAILABLE = 3;
    private static final int RESULT_ITEM_UNAVAILABLE = 4;
    private static final int RESULT_ITEM_ALREADY_OWNED = 7;
    private static final int RESULT_ITEM_NOT_OWNED = 8;

    private final Application application;
    private final KeyPair signingKey;
    private final Map<String, JSONObject> catalogue = new LinkedHashMap<String, JSONObject>();
    private final List<OwnedPurchase> owned = new ArrayList<OwnedPurchase>();
    private boolean billingAvailable = true;
    private boolean purchasesPaid = false;
    private int orders = 0;

    private static class OwnedPurchase {
        final String sku;
        final String type;
        final String token;
        final String data;
        final String signature;

        OwnedPurchase(String sku, String type, String token, String data, String signature) {
            this.sku = sku;
            this.type = type;
            this.token = token;
            this.data = data;
            this.signature = signature;
        }
    }

    /**
     * Makes bindService with the billing intent reach a new service with the default catalogue
     * (no_ads, a non-consumable "inapp" SKU).
     */
    public static GooglePlayBillingService register(Application application) {
        GooglePlayBillingService service = new GooglePlayBillingService(application);
        Intent intent = new Intent(ACTION_BIND).setPackage(PLAY_PACKAGE);
        Shadows.shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(PLAY_PACKAGE, GooglePlayBillingService.class.getName()), service);
        return service;
    }

    private GooglePlayBillingService(Application application) {
        this.application = application;
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            signingKey = generator.generateKeyPair();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        putSku("no_ads", "inapp", "Remove ads (Whatsbooks)", "Remove the ads from the app", "€1.99", 1990000, "EUR");
    }

    /* ---------------- what a test may change ---------------- */

    /** Adds a SKU to the catalogue or replaces it. */
    public synchronized void putSku(String sku, String type, String title, String description, String price,
                                    long priceAmountMicros, String currencyCode) {
        try {
            JSONObject details = new JSONObject();
            details.put("productId", sku);
            details.put("type", type);
            details.put("price", price);
            details.put("price_amount_micros", priceAmountMicros);
            details.put("price_currency_code", currencyCode);
            details.put("title", title);
            details.put("description", description);
            catalogue.put(sku, details);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Billing unavailable (as without a Play account): every call answers BILLING_UNAVAILABLE. */
    public synchronized void setBillingAvailable(boolean available) {
        billingAvailable = available;
    }

    /** Whether the purchase screen ends paid (true) or cancelled by the user (false, the default). */
    public synchronized void setPurchasesPaid(boolean paid) {
        purchasesPaid = paid;
    }

    /** The user owns the SKU from an earlier purchase (with an order id, without a developer payload). */
    public synchronized void own(String sku) {
        addPurchase(sku, nextOrderId(), "");
    }

    public synchronized boolean isOwned(String sku) {
        return findOwned(sku) != null;
    }

    /**
     * The purchase screen the activity started last ends: paid if setPurchasesPaid(true), else cancelled;
     * the activity gets the result in onActivityResult.
     */
    public void finishPurchaseFlow(Activity activity) {
        ShadowActivity.IntentSenderRequest request = Shadows.shadowOf(activity).getLastIntentSenderRequest();
        PendingIntent pendingIntent = ((RoboIntentSender) request.intentSender).getPendingIntent();
        Intent screen = Shadows.shadowOf(pendingIntent).getSavedIntent();
        String sku = screen.getStringExtra("sku");

        Intent data = new Intent();
        int resultCode;
        synchronized (this) {
            if (purchasesPaid) {
                OwnedPurchase purchase = addPurchase(sku, nextOrderId(), screen.getStringExtra("developerPayload"));
                data.putExtra("RESPONSE_CODE", RESULT_OK);
                data.putExtra("INAPP_PURCHASE_DATA", purchase.data);
                data.putExtra("INAPP_DATA_SIGNATURE", purchase.signature);
                resultCode = Activity.RESULT_OK;
            } else {
                data.putExtra("RESPONSE_CODE", RESULT_USER_CANCELED);
                resultCode = Activity.RESULT_CANCELED;
            }
        }
        Shadows.shadowOf(activity).callOnActivityResult(request.requestCode, resultCode, data);
    }

    /* ---------------- the service ---------------- */

    @Override
    public synchronized int isBillingSupported(int apiVersion, String packageName, String type) {
        return billingAvailable ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
    }

    @Override
    public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        if (!billingAvailable) {
            return response(RESULT_BILLING_UNAVAILABLE);
        }
        ArrayList<String> details = new ArrayList<String>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            JSONObject item = catalogue.get(sku);
            if (item != null && item.optString("type").equals(type)) {
                details.add(item.toString());
            }
        }
        Bundle bundle = response(RESULT_OK);
        bundle.putStringArrayList("DETAILS_LIST", details);
        return bundle;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                                            String developerPayload) {
        if (!billingAvailable) {
            return response(RESULT_BILLING_UNAVAILABLE);
        }
        JSONObject item = catalogue.get(sku);
        if (item == null || !item.optString("type").equals(type)) {
            return response(RESULT_ITEM_UNAVAILABLE);
        }
        if (findOwned(sku) != null) {
            return response(RESULT_ITEM_ALREADY_OWNED);
        }
        Intent screen = new Intent(ACTION_PURCHASE_SCREEN).setPackage(PLAY_PACKAGE);
        screen.putExtra("sku", sku);
        screen.putExtra("developerPayload", developerPayload);
        Bundle bundle = response(RESULT_OK);
        bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(application, 0, screen,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        return bundle;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type,
                                            String continuationToken) {
        if (!billingAvailable) {
            return response(RESULT_BILLING_UNAVAILABLE);
        }
        // The continuation token is ignored: every owned purchase of the type comes back in one
        // bundle without INAPP_CONTINUATION_TOKEN. Google Play can split a long list over several
        // calls and returns a token for the next one.
        ArrayList<String> skus = new ArrayList<String>();
        ArrayList<String> data = new ArrayList<String>();
        ArrayList<String> signatures = new ArrayList<String>();
        for (OwnedPurchase purchase : owned) {
            if (purchase.type.equals(type)) {
                skus.add(purchase.sku);
                data.add(purchase.data);
                signatures.add(purchase.signature);
            }
        }
        Bundle bundle = response(RESULT_OK);
        bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return bundle;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        if (!billingAvailable) {
            return RESULT_BILLING_UNAVAILABLE;
        }
        for (Iterator<OwnedPurchase> it = owned.iterator(); it.hasNext(); ) {
            if (it.next().token.equals(purchaseToken)) {
                it.remove();
                return RESULT_OK;
            }
        }
        return RESULT_ITEM_NOT_OWNED;
    }

    /* ---------------- helpers ---------------- */

    private static Bundle response(int code) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }

    private OwnedPurchase findOwned(String sku) {
        for (OwnedPurchase purchase : owned) {
            if (purchase.sku.equals(sku)) {
                return purchase;
            }
        }
        return null;
    }

    private String nextOrderId() {
        orders++;
        return String.format("GPA.3300-0000-0000-%05d", orders);
    }

    private OwnedPurchase addPurchase(String sku, String orderId, String developerPayload) {
        JSONObject item = catalogue.get(sku);
        if (item == null) {
            throw new IllegalArgumentException("SKU not in the catalogue: " + sku);
        }
        String token = UUID.randomUUID().toString();
        try {
            JSONObject data = new JSONObject();
            data.put("orderId", orderId);
            data.put("packageName", application.getPackageName());
            data.put("productId", sku);
            data.put("purchaseTime", System.currentTimeMillis());
            data.put("purchaseState", 0);
            data.put("developerPayload", developerPayload);
            data.put("purchaseToken", token);
            String json = data.toString();
            OwnedPurchase purchase = new OwnedPurchase(sku, item.optString("type"), token, json, sign(json));
            owned.add(purchase);
            return purchase;
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private String sign(String data) {
        try {
            Signature signature = Signature.getInstance("SHA1withRSA");
            signature.initSign(signingKey.getPrivate());
            signature.update(data.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(signature.sign());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
