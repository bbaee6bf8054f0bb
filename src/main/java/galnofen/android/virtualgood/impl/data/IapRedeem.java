/*
 * Collects the outcome of one redeem run for a named plugin: a status, an optional error and the
 * SKUs found, each with its package id, app store SKU and purchase response. Callers set the
 * status, add SKUs, then read them back either as full JSON objects through the SKU array method
 * or as a status-keyed map through the params method, which needs the status set first.
 */
package galnofen.android.virtualgood.impl.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import galnofen.android.GalnofenException;
import galnofen.android.impl.util.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Data object used for Redeem.
 * */
public class IapRedeem {
    private RedeemStatus redeemStatus;
    private GalnofenException galnofenException;
    /**
     * Created empty so adding or reading never meets null; the getter returns this same list, so
     * changes made through it show up here.
     */
    private List<Sku> skus = new ArrayList<Sku>();
    private String iapPluginName;

    /**
     * Constructor.
     * @param iapPlugin the iap plugin name.
     */
    public IapRedeem(String iapPlugin) {
        this.iapPluginName = iapPlugin;
    }

    public String getIapPluginName() {
        return iapPluginName;
    }

    /**
     * @return the redeemStatus
     */
    public RedeemStatus getRedeemStatus() {
        return redeemStatus;
    }

    /**
     * @param redeemStatus the redeemStatus to set
     */
    public void setRedeemStatus(RedeemStatus redeemStatus) {
        this.redeemStatus = redeemStatus;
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

    public void addSku(Sku sku){
        skus.add(sku);
    }

    public List<Sku> getSkus(){
        return skus;
    }

    /**
     * Each entry is the SKU's full object, in the order added; an empty list gives an empty array.
     */
    public JSONArray getSkuJSONArray(){
        JSONArray array = new JSONArray();
        for (Sku sku: skus){
            array.put(sku.toJson());
        }

        return array;
    }

    /**
     * Gets the parameters for this IapRedeem.  The different params
     * depending on the Redeem status.
     *
     * @return The parameters for this IapRedeem.
     */
    public HashMap<String, Object> getParams(){
        HashMap<String, Object> map = new HashMap<String, Object>();
        // The status must be set before this call, or name() is invoked on null and a
        // NullPointerException is thrown.
        map.put("redeemStatus", getRedeemStatus().name());

        // Completed lists only each SKU's purchase response, in order, under restoreResponses; two
        // SKUs yield a two-element array.
        if(getRedeemStatus()== RedeemStatus.COMPLETED){
            JSONArray restoreResponse = new JSONArray();
            for(IapRedeem.Sku sku: getSkus()){
                restoreResponse.put(sku.getPurchaseResponse());
            }
            map.put("restoreResponses", restoreResponse);
        }else if(getRedeemStatus()== RedeemStatus.FAILED){
            // A failed status needs the exception set, since its toString text becomes the error
            // value.
            map.put("error", galnofenException.toString());
        }

        return map;
    }



    /** Iap RedeemStatuses.*/
    public enum RedeemStatus {
        /** Completed */
        COMPLETED,
        /** Failed */
        FAILED;
    }

    /** Sku info.*/
    public static class Sku {
        private String packageId;
        private String appStoreSku;
        private JSONObject purchaseResponse;

        /**
         * Constructor.
         * @param packageId the package id.
         * @param appStoreSku the app store sku.
         * @param purchaseResponse the purchase response.
         */
        public Sku(String packageId, String appStoreSku,
                           JSONObject purchaseResponse) {
            this.packageId = packageId;
            this.appStoreSku = appStoreSku;
            this.purchaseResponse = purchaseResponse;
        }

        public String getPackageId() {
            return packageId;
        }

        public void setPackageId(String packageId) {
            this.packageId = packageId;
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

        public JSONObject toJson() {
            JSONObject json = new JSONObject();
            try{
                // org.json drops a key whose value is null, so a SKU missing a field yields an
                // object without that key.
                json.put("purchaseResponse", this.purchaseResponse);
                json.put("packageId", this.packageId);
                json.put("appStoreSku", this.appStoreSku);
            }catch (JSONException e) {
                // On an exception the error is logged and the object built so far is still
                // returned.
                Logger.getLogger(IapRedeem.class).d(e);
            }

            return json;
        }
    }
}
