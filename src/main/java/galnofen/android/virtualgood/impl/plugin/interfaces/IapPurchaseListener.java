package galnofen.android.virtualgood.impl.plugin.interfaces;

import galnofen.android.GalnofenException;
import galnofen.android.virtualgood.impl.data.IapPurchase;

/**
 * Receives the end of an app store's purchase screen for an {@link IapPurchase}.
 */
public interface IapPurchaseListener {

    void onIapSuccess(IapPurchase iapPurchase);

    void onIapFailed(IapPurchase iapPurchase, GalnofenException e);

    void onIapCanceled(IapPurchase iapPurchase);
}
