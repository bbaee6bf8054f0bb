package galnofen.android.virtualgood.impl.plugin.interfaces;

import galnofen.android.virtualgood.VirtualGoodsException;
import galnofen.android.virtualgood.impl.data.IapAppStoreLocalizedData;
import galnofen.android.virtualgood.impl.data.IapPurchase;
import galnofen.android.virtualgood.impl.data.IapRedeem;
import galnofen.android.virtualgood.impl.data.IapRestore;
import galnofen.android.virtualgood.impl.data.IapTransaction;

/**
 * A plugin that sells the virtual goods through an app store's in-app purchases.
 */
public interface IapPlugin {

    /**
     * Fetches the app store's details of the virtual goods; the end is reported to the
     * {@link galnofen.android.virtualgood.impl.callback.VirtualGoodsUpdateCallback}.
     */
    void updateProductDetails();

    /**
     * @return the app store's SKU of the virtual good
     */
    String getSku(String virtualGoodId);

    /**
     * Starts the app store's purchase screen; the end is reported to the purchase's listener.
     */
    void requestPurchase(IapPurchase iapPurchase) throws VirtualGoodsException;

    /**
     * The server verified the transaction and the purchase callback was called.
     */
    void confirmPurchase(IapTransaction iapTransaction);

    void restorePurchase(IapRestore iapRestore);

    /**
     * The server granted the redeemed purchases.
     */
    void confirmRedeem(IapRedeem iapRedeem);

    IapAppStoreLocalizedData getIapAppStoreInfo(String packageId);

    void consumePackages();

    boolean isPurchaseReady();
}
