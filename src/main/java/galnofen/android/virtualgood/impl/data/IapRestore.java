package galnofen.android.virtualgood.impl.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import galnofen.android.CallbackContext;
import galnofen.android.GalnofenException;
import galnofen.android.impl.modules.VirtualGoodModule;
import galnofen.android.impl.util.Logger;
import galnofen.android.virtualgood.RestoreVirtualGoodsCallback;
import galnofen.android.virtualgood.impl.plugin.interfaces.IapRestoreListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * DataObject for IAP Restore.
 * */
public class IapRestore {

    /**
     * Null until setRestoreStatus is called; getParams needs it set first.
     */
    private RestoreStatus restoreStatus;
    /**
     * Starts empty; getSkus returns this list itself, so skus added through it appear in
     * getSkuJSONArray and getParams.
     */
    private List<Sku> skus = new ArrayList<Sku>();
    private final IapRestoreListener iapRestoreListener;
    private final VirtualGoodModule manager;
    /**
     * May be given to the constructor or set later; getParams reads it only for a FAILED restore.
     */
    private GalnofenException galnofenException;
    private String iapPluginName;
    // callback to trigger when restore is completed
    private RestoreVirtualGoodsCallback iapPackagesRestoreCallback;
    private CallbackContext callbackContext;
    /**
     * Only stored and returned here; the code that reads isAlsoInvokeCallbackCenter decides
     * whether the callback center is used.
     */
    private boolean alsoInvokeCallbackCenter;

    /**
     * Constructor.
     *
     * @param iapRestoreListener the restore listener.
     * @param manager the VirtualGoodModule.
     * @param galnofenException the error, if any.
     * @param iapPluginName the iap plugin name.
     * @param iapPackagesRestoreCallback the callback to trigger when restore is completed.
     * @param callbackContext the callback context.
     * @param alsoInvokeCallbackCenter whether the callback center is also invoked.
     */
        public IapRestore(IapRestoreListener iapRestoreListener,
                          VirtualGoodModule manager, GalnofenException galnofenException,
                          String iapPluginName,
                          RestoreVirtualGoodsCallback iapPackagesRestoreCallback, CallbackContext callbackContext,
                          boolean alsoInvokeCallbackCenter) {
        this.iapRestoreListener = iapRestoreListener;
        this.manager = manager;
        this.galnofenException = galnofenException;
        this.iapPluginName = iapPluginName;
        this.iapPackagesRestoreCallback = iapPackagesRestoreCallback;
        this.callbackContext = callbackContext;
        this.alsoInvokeCallbackCenter = alsoInvokeCallbackCenter;
    }

    public String getIapPluginName() {
        return iapPluginName;
    }

    /**
     * @return the restoreStatus
     */
    public RestoreStatus getRestoreStatus() {
        return restoreStatus;
    }

    /**
     * @param restoreStatus the restoreStatus to set
     */
    public void setRestoreStatus(RestoreStatus restoreStatus) {
        this.restoreStatus = restoreStatus;
    }

    /**
     * @return the galnofenException
     */
    public GalnofenException getGalnofenException() {
        return galnofenException;
    }

    /**
     * @param galnofenException the galnofenException to set
     */
    public void setGalnofenException(GalnofenException galnofenException) {
        this.galnofenException = galnofenException;
    }

    /**
     * @return the manager
     */
    public VirtualGoodModule getManager() {
        return manager;
    }

    /**
     * @return the iapRestoreListener
     */
    public IapRestoreListener getIapRestoreListener() {
        return iapRestoreListener;
    }

    public RestoreVirtualGoodsCallback getIapPackagesRestoreCallback() {
        return iapPackagesRestoreCallback;
    }

    /**
     * @return the callbackContext
     */
    public CallbackContext getCallbackContext() {
        return callbackContext;
    }

    /**
     * @return the alsoInvokeCallbackCenter
     */
    public boolean isAlsoInvokeCallbackCenter() {
        return alsoInvokeCallbackCenter;
    }

    public void addSku(Sku sku){
        skus.add(sku);
    }

    public List<Sku> getSkus(){
        return skus;
    }

    /**
     * Builds a new array on each call, one object per sku in insertion order.
     */
    public JSONArray getSkuJSONArray(){
        JSONArray array = new JSONArray();
        for (Sku sku: skus){
            array.put(sku.toJson());
        }

        return array;
    }

    /**
     * Parameters to be passed when calling the callback.
     *
     * @return the parameters for this IapRestore.
     */
    public HashMap<String, Object> getParams(){
        // Throws NullPointerException if restoreStatus is unset, or if it is FAILED and no
        // exception was set.
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("restoreStatus", getRestoreStatus().name());

        // A COMPLETED restore sends only each sku's purchase response, without the app or store
        // sku; two skus give two entries in restoreResponses.
        if(getRestoreStatus()==RestoreStatus.COMPLETED){
            JSONArray restoreResponse = new JSONArray();
            for(Sku sku: getSkus()){
                restoreResponse.put(sku.getPurchaseResponse());
            }
            map.put("restoreResponses", restoreResponse);
        }else if(getRestoreStatus()==RestoreStatus.FAILED){
            // The error goes out as the exception's toString text.
            map.put("error", galnofenException.toString());
        }

        return map;
    }

    /** Iap RestoreStatuses.*/
    public enum RestoreStatus {
        /** Completed */
        COMPLETED,
        /** Failed */
        FAILED;
    }

    /** SKU information.*/
    public static class Sku {
        private String appSku;
        private String appStoreSku;
        private JSONObject purchaseResponse;

        /**
         * Constructor.
         *
         * @param appSku the app sku.
         * @param appStoreSku the app store sku.
         * @param purchaseResponse the purchase response.
         */
        public Sku(String appSku, String appStoreSku,
                           JSONObject purchaseResponse) {
            this.appSku = appSku;
            this.appStoreSku = appStoreSku;
            this.purchaseResponse = purchaseResponse;
        }

        public String getAppSku() {
            return appSku;
        }

        public void setAppSku(String appSku) {
            this.appSku = appSku;
        }

        public String getAppStoreSku() {
            return appStoreSku;
        }

        public void setAppStoreSku(String appStoreSku) {
            this.appStoreSku = appStoreSku;
        }

        public JSONObject getPurchaseResponse() {
            return purchaseResponse;
        }

        public void setPurchaseResponse(
                JSONObject purchaseResponse) {
            this.purchaseResponse = purchaseResponse;
        }

        /**
         * org.json drops a key put with a null value, so a sku with no appSku yields only the
         * other keys. A failed put is only logged, and the partial object is returned.
         */
        public JSONObject toJson() {
            JSONObject json = new JSONObject();
            try{
                json.put("purchaseResponse", this.purchaseResponse);
                json.put("appSku", this.appSku);
                json.put("appStoreSku", this.appStoreSku);
            }catch (JSONException e) {
                Logger.getLogger(IapRestore.class).d(e);
            }

            return json;
        }
    }
}
