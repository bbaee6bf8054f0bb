/*
 * Holds the state of one in-app purchase and converts it to and from JSON for the store. toJson
 * writes the ids, state, plugin name, order id, SDK error and local price, and fromJson rebuilds a
 * transaction from that JSON. A rebuilt transaction has no purchase callback or callback context,
 * and its alsoInvokeCallbackCenter flag is set to true. The setters let the ids, state and error
 * change as the purchase goes on. The plugin name, callback, context and flag are fixed when the
 * object is built.
 */
package galnofen.android.virtualgood.impl.data;

import galnofen.android.CallbackContext;
import galnofen.android.virtualgood.PurchaseVirtualGoodCallback;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>One in-app purchase, from the server's transaction id to its completion. It is kept in the
 * {@link galnofen.android.virtualgood.impl.store.IapStore} until complete, without its callback:
 * a transaction read back from the store reports to the registered callbacks.</p>
 */
public class IapTransaction {

    /** The states of a transaction, in the order they are passed. */
    public enum TransactionState {
        /**
         * The initial state; BaseIapPlugin.requestPurchase moves a transaction from here to
         * Checkout.
         */
        Init,
        Checkout,
        PendingVerify,
        Verified,
        PendingSuccessCallback,
        PendingFail,
        Failed,
        PendingCancel,
        Canceled,
        Complete
    }

    /** What went wrong on the SDK's side, reported to the server. */
    public enum SDK_ERROR {
        NO_ERROR,
        UPDATE_PRODUCT_ERROR,
        REQUEST_PURCHASE_ERROR,
        MISSING_APPSTORE
    }

    /**
     * The ending that getAppStore strips from the plugin name to get the app store id.
     */
    private static final String IAP_PLUGIN_SUFFIX = "iap";

    private String transactionId;
    private String appStoreSku;
    private String appSku;
    private String purchaseResponse;
    private TransactionState transactionState;
    /**
     * Final and not covered by any setter, so getAppStore gives the same answer for the whole life
     * of the object.
     */
    private final String iapPlugin;
    private String orderId;
    private SDK_ERROR sdkError;
    private JSONObject localPrice;
    private IapAppStoreLocalizedData iapAppStoreReceiptInfo;
    /**
     * These three are not written by toJson, so they are lost when a transaction goes through the
     * store.
     */
    private final PurchaseVirtualGoodCallback purchaseStatusCallback;
    private final CallbackContext callbackContext;
    private final boolean alsoInvokeCallbackCenter;

    public IapTransaction(String transactionId, String appStoreSku, String appSku, String purchaseResponse,
                          TransactionState transactionState, String iapPlugin, String orderId, SDK_ERROR sdkError,
                          JSONObject localPrice, PurchaseVirtualGoodCallback purchaseStatusCallback,
                          CallbackContext callbackContext, boolean alsoInvokeCallbackCenter) {
        this.transactionId = transactionId;
        this.appStoreSku = appStoreSku;
        this.appSku = appSku;
        this.purchaseResponse = purchaseResponse;
        this.transactionState = transactionState;
        this.iapPlugin = iapPlugin;
        this.orderId = orderId;
        this.sdkError = sdkError;
        this.localPrice = localPrice;
        this.purchaseStatusCallback = purchaseStatusCallback;
        this.callbackContext = callbackContext;
        this.alsoInvokeCallbackCenter = alsoInvokeCallbackCenter;
    }

    /**
     * Reads a transaction written by {@link #toJson()}.
     */
    public static IapTransaction fromJson(JSONObject json) {
        // TransactionState.valueOf throws IllegalArgumentException if transactionState is missing
        // or unknown, because optString gives "" for a missing key. A null String field was
        // dropped by put in toJson, so it reads back as "" rather than null. A null sdkError was
        // dropped the same way, so the has() check returns it as null.
        return new IapTransaction(json.optString("transactionId"), json.optString("appStoreSku"),
                json.optString("appSku"), json.optString("purchaseResponse"),
                TransactionState.valueOf(json.optString("transactionState")), json.optString("iapPlugin"),
                json.optString("orderId"), json.has("sdkError") ? SDK_ERROR.valueOf(json.optString("sdkError")) : null,
                json.optJSONObject("localPrice"),
                null, null, true);
    }

    public JSONObject toJson() throws JSONException {
        return new JSONObject()
                .put("transactionId", transactionId)
                .put("appStoreSku", appStoreSku)
                .put("appSku", appSku)
                .put("purchaseResponse", purchaseResponse)
                .put("transactionState", transactionState.name())
                .put("iapPlugin", iapPlugin)
                .put("orderId", orderId)
                .put("sdkError", sdkError != null ? sdkError.name() : null)
                .put("localPrice", localPrice);
    }

    public String getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public String getAppStoreSku() {
        return appStoreSku;
    }

    public void setAppStoreSku(String appStoreSku) {
        this.appStoreSku = appStoreSku;
    }

    public String getAppSku() {
        return appSku;
    }

    public void setAppSku(String appSku) {
        this.appSku = appSku;
    }

    public String getPurchaseResponse() {
        return purchaseResponse;
    }

    public void setPurchaseResponse(String purchaseResponse) {
        this.purchaseResponse = purchaseResponse;
    }

    public TransactionState getTransactionState() {
        return transactionState;
    }

    public void setTransactionState(TransactionState transactionState) {
        this.transactionState = transactionState;
    }

    /**
     * @return the name of the iap plugin, e.g. "googleiap"
     */
    public String getIapPlugin() {
        return iapPlugin;
    }

    /**
     * @return the id of the app store whose iap plugin this is, e.g. "google" for "googleiap"
     */
    public String getAppStore() {
        // For example, "googleiap" gives "google" and "iap" gives "". A name without the suffix,
        // or null, is returned unchanged.
        if (iapPlugin != null && iapPlugin.endsWith(IAP_PLUGIN_SUFFIX)) {
            return iapPlugin.substring(0, iapPlugin.length() - IAP_PLUGIN_SUFFIX.length());
        }
        return iapPlugin;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public SDK_ERROR getSdkError() {
        return sdkError;
    }

    public void setSdkError(SDK_ERROR sdkError) {
        this.sdkError = sdkError;
    }

    public JSONObject getLocalPrice() {
        return localPrice;
    }

    public void setLocalPrice(JSONObject localPrice) {
        this.localPrice = localPrice;
    }

    public IapAppStoreLocalizedData getIapAppStoreReceiptInfo() {
        return iapAppStoreReceiptInfo;
    }

    public PurchaseVirtualGoodCallback getPurchaseStatusCallback() {
        return purchaseStatusCallback;
    }

    public CallbackContext getCallbackContext() {
        return callbackContext;
    }

    public boolean isAlsoInvokeCallbackCenter() {
        return alsoInvokeCallbackCenter;
    }

    @Override
    public String toString() {
        // Leaves out purchaseResponse and localPrice.
        return "IapTransaction{transactionId=" + transactionId + ", appSku=" + appSku + ", appStoreSku=" + appStoreSku
                + ", state=" + transactionState + ", iapPlugin=" + iapPlugin + ", orderId=" + orderId
                + ", sdkError=" + sdkError + "}";
    }
}
