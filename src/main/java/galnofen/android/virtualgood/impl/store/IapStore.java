package galnofen.android.virtualgood.impl.store;

import java.util.ArrayList;
import java.util.List;

import galnofen.android.impl.GalnofenServices;
import galnofen.android.impl.services.Store;
import galnofen.android.impl.util.Logger;
import galnofen.android.virtualgood.impl.data.IapTransaction;

import org.json.JSONObject;

/**
 * Keeps the unfinished in-app purchase transactions in the Galnofen store, by transaction id,
 * so that a purchase interrupted by the end of the app can be finished later.
 */
public class IapStore {

    private static final Logger LOGGER = new Logger(IapStore.class);

    private final Store store;

    public IapStore(GalnofenServices services) {
        this.store = services.getStore();
    }

    public void save(IapTransaction iapTransaction) {
        try {
            store.save(iapTransaction.getTransactionId(), iapTransaction.toJson().toString(), this);
        } catch (Exception e) {
            LOGGER.w("Cannot save " + iapTransaction, e);
        }
    }

    public void remove(IapTransaction iapTransaction) {
        store.remove(iapTransaction.getTransactionId(), this);
    }

    public List<IapTransaction> getAll() {
        ArrayList<IapTransaction> iapTransactions = new ArrayList<IapTransaction>();
        for (String transactionId : store.getKeys(this)) {
            try {
                iapTransactions.add(IapTransaction.fromJson(new JSONObject(store.get(transactionId, this))));
            } catch (Exception e) {
                LOGGER.w("Cannot read transaction " + transactionId, e);
            }
        }
        return iapTransactions;
    }

    /**
     * @param appStore the app store id, e.g. "google"
     * @return the stored transactions of the app store's iap plugin
     */
    public List<IapTransaction> getTransactions(String appStore) {
        ArrayList<IapTransaction> iapTransactions = new ArrayList<IapTransaction>();
        for (IapTransaction iapTransaction : getAll()) {
            if (appStore.equals(iapTransaction.getAppStore())) {
                iapTransactions.add(iapTransaction);
            }
        }
        return iapTransactions;
    }
}
