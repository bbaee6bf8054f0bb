package galnofen.android.virtualgood.impl.api;

import galnofen.android.virtualgood.impl.data.IapTransaction;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper class to convert data to api format.
 */
public class IapApiHelper {

    /**
     * Helper method to convert {@link galnofen.android.virtualgood.impl.data.IapTransaction iapTransaction}
     * to json when making api call to server.
     * @param iapTransaction the transaction to convert.
     * @return the api params, or null if they could not be built.
     */
    public static JSONObject toApiParams(IapTransaction iapTransaction) {
        // Stays null if any put fails, so callers must handle a null result.
        JSONObject params = null;
        try {
            params = new JSONObject();
            // org.json drops a key put with a null value, so a null transaction id or app sku
            // leaves that field out instead of sending null.
            params.put("txId", iapTransaction.getTransactionId());

            // The plugin name is sent only when the transaction has an app store set.
            if (iapTransaction.getAppStore() != null) {
                params.put("plugin", iapTransaction.getIapPlugin());
            }

            if (iapTransaction.getAppStoreSku() != null) {
                params.put("appStoreSku", iapTransaction.getAppStoreSku());
            }

            params.put("appSku", iapTransaction.getAppSku());

            // An unparseable purchase response is replaced by an empty object so the rest of the
            // params still go out.
            try {
                params.put("purchaseResponse", new JSONObject(iapTransaction.getPurchaseResponse()));
            } catch (JSONException je) {
                // The purchase response is not valid json, send an empty object instead.
                params.put("purchaseResponse", new JSONObject());
            }

            // Only states that map to a server status send purchaseStatus; all others omit the
            // field.
            if (getApiPurchaseStatus(iapTransaction.getTransactionState()) != null) {
                params.put("purchaseStatus", getApiPurchaseStatus(iapTransaction.getTransactionState()));
            }

            // sdkError goes out as the enum constant name, and only when there is an error.
            if (iapTransaction.getSdkError() != IapTransaction.SDK_ERROR.NO_ERROR) {
                params.put("sdkError", iapTransaction.getSdkError().name());
            }

            if(iapTransaction.getLocalPrice()!=null) {
                params.put("localPrice", iapTransaction.getLocalPrice());
            }

        } catch (JSONException e) {
            params = null;
        }
        return params;
    }

    /**
     * Converts {@link IapTransaction.TransactionState transactionState} into
     * {@link API_PURCHASE_STATUS API_PURCHASE_STATUS}.
     * @param transactionState the transaction state.
     * @return the status name, or null if the state has no api status.
     */
    public static String getApiPurchaseStatus(IapTransaction.TransactionState transactionState) {
        API_PURCHASE_STATUS apiPurchaseStatus = null;
        // transactionState must not be null: switching on a null enum throws NullPointerException,
        // which the JSONException catch in toApiParams does not stop.
        switch (transactionState) {
            // Pending states report the outcome they lead to, e.g. PendingVerify gives "COMPLETED"
            // and PendingCancel gives "CANCELED".
            case PendingSuccessCallback:
            case Verified:
            case PendingVerify:
                apiPurchaseStatus = API_PURCHASE_STATUS.COMPLETED;
                break;
            case Canceled:
            case PendingCancel:
                apiPurchaseStatus = API_PURCHASE_STATUS.CANCELED;
                break;
            case Failed:
            case PendingFail:
                apiPurchaseStatus = API_PURCHASE_STATUS.FAILED;
                break;
        }
        // Any state not listed above yields null.
        return (apiPurchaseStatus != null) ? apiPurchaseStatus.name() : null;
    }

    /**
     * Purchase status when a transaction is completed.
     * Status are :
     * COMPLETED
     * FAILED
     * CANCELED
     * */
    public enum API_PURCHASE_STATUS {
        COMPLETED,
        FAILED,
        CANCELED,
    }

}
