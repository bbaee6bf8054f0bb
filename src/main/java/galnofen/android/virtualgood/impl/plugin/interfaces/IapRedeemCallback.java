package galnofen.android.virtualgood.impl.plugin.interfaces;

import galnofen.android.Callback;
import galnofen.android.virtualgood.impl.data.IapRedeem;

/**
 * Receives the purchases made outside the app (e.g. promo codes) that an iap plugin found.
 */
public interface IapRedeemCallback extends Callback {

    void onIapRedeemSuccess(IapRedeem iapRedeem);

    void onIapRedeemFailed(IapRedeem iapRedeem);
}
