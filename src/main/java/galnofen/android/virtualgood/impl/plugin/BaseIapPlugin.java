package galnofen.android.virtualgood.impl.plugin;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import galnofen.android.impl.modules.VirtualGoodModule;
import galnofen.android.impl.plugin.BasePlugin;
import galnofen.android.impl.util.Logger;
import galnofen.android.virtualgood.VirtualGood;
import galnofen.android.virtualgood.VirtualGoodsException;
import galnofen.android.virtualgood.impl.VirtualGoodIdsAndCategoriesBuilder;
import galnofen.android.virtualgood.impl.callback.VirtualGoodsUpdateCallback;
import galnofen.android.virtualgood.impl.data.IapPurchase;
import galnofen.android.virtualgood.impl.data.IapTransaction;
import galnofen.android.virtualgood.impl.plugin.interfaces.IapPlugin;

import org.json.JSONObject;

/**
 * Base of the in-app purchase plugins: maps the virtual goods to the app store's SKUs (the plugin's
 * envars <code>skus</code>, a virtual good without an entry is sold under its own id), keeps the
 * purchases in the app store's checkout and caches the app store's product details.
 */
public abstract class BaseIapPlugin extends BasePlugin implements IapPlugin {

    private static final Logger LOGGER = new Logger(BaseIapPlugin.class);

    /** Whether the app store's details of every virtual good are cached. */
    protected boolean isPackagesDetailsCached = false;

    private final ConcurrentHashMap<String, IapPurchase> iapPurchaseMap = new ConcurrentHashMap<String, IapPurchase>();

    @Override
    public void init() {
    }

    /**
     * Fetches the app store's details of the virtual goods into the cache and reports to
     * {@link #getVirtualGoodsUpdateCallback()}.
     */
    protected abstract void updateSkuDetails();

    @Override
    public void updateProductDetails() {
        if (isPackagesDetailsCached) {
            getVirtualGoodsUpdateCallback().onVirtualGoodsUpdate(null);
        } else {
            updateSkuDetails();
        }
    }

    @Override
    public String getSku(String virtualGoodId) {
        return getAppStoreSku(virtualGoodId);
    }

    @Override
    public void requestPurchase(IapPurchase iapPurchase) throws VirtualGoodsException {
        IapTransaction iapTransaction = iapPurchase.getIapTransaction();
        iapTransaction.setTransactionState(IapTransaction.TransactionState.Checkout);
        iapPurchaseMap.put(iapTransaction.getTransactionId(), iapPurchase);
    }

    @Override
    public void confirmPurchase(IapTransaction iapTransaction) {
        iapPurchaseMap.remove(iapTransaction.getTransactionId());
    }

    /**
     * Adds the app store's stored purchases to the purchases in checkout.
     *
     * @param appStore the app store id, e.g. "google"
     */
    protected void loadIapPurchases(String appStore) {
        VirtualGoodModule virtualGoodModule = getModuleManager().getModule(VirtualGoodModule.class);
        if (virtualGoodModule == null) {
            LOGGER.d("VirtualGoodModule not loaded, no stored purchases");
            return;
        }
        for (IapPurchase iapPurchase : virtualGoodModule.getIapPurchases(appStore)) {
            iapPurchaseMap.putIfAbsent(iapPurchase.getIapTransaction().getTransactionId(), iapPurchase);
        }
    }

    /**
     * @return the purchases in checkout, by transaction id
     */
    protected Map<String, IapPurchase> getIapPurchaseMap() {
        return iapPurchaseMap;
    }

    /**
     * @return the app store's SKU of the virtual good
     */
    protected String getAppStoreSku(String virtualGoodId) {
        JSONObject skus = getEnvars().optJSONObject("skus");
        return skus != null ? skus.optString(virtualGoodId, virtualGoodId) : virtualGoodId;
    }

    /**
     * @return the id of the virtual good sold under the app store's SKU, or null
     */
    protected String getAppSku(String appStoreSku) {
        for (VirtualGood virtualGood : getAllVirtualGoods()) {
            if (appStoreSku.equals(getAppStoreSku(virtualGood.getVirtualGoodId()))) {
                return virtualGood.getVirtualGoodId();
            }
        }
        return null;
    }

    /**
     * @return whether the SKUs of the virtual goods are known, i.e. the virtual goods are loaded
     */
    protected boolean isSkuMappingsAvailable() {
        return !getAllVirtualGoods().isEmpty();
    }

    protected VirtualGood getVirtualGood(String appSku) {
        return getVirtualGoodModule().getVirtualGood(appSku);
    }

    protected ArrayList<VirtualGood> getAllVirtualGoods() {
        return getVirtualGoodModule().getVirtualGoods(new VirtualGoodIdsAndCategoriesBuilder());
    }

    /**
     * @return the callback of the virtual goods queries waiting for the app store's details
     */
    protected VirtualGoodsUpdateCallback getVirtualGoodsUpdateCallback() {
        return getCallbackCenter().getCallback(VirtualGoodsUpdateCallback.class,
                getCallbackCenter().getChannelManager().getSystemChannel());
    }

    private VirtualGoodModule getVirtualGoodModule() {
        return getModuleManager().getModule(VirtualGoodModule.class);
    }
}
