package galnofen.android.virtualgood;

import galnofen.android.Callback;
import galnofen.android.CallbackContext;
import galnofen.android.GalnofenException;

/**
 * Interface for receiving results of a virtual good purchase.
 */
public interface PurchaseVirtualGoodCallback extends Callback {

    /**
     * Callback for a purchase virtual good command.
     * 
     * <p>
     * If the purchase succeeds, the callback's first parameter will contain
     * the {@link VirtualGood} instance of the virtual good that was purchased,
     * otherwise, an exception will be returned in <code>e</code>.
     * </p>
     * 
     * 
     * @param virtualGood
     *            the virtual good that was purchased by the user;
     *            <code>null</code> if the purchase was not successful.
     * @param callbackContext
     *            the context from which the callback is invoked.
     * @param e
     *            if present, will contain details of the reason why a purchase
     *            was not successful
     */
    void onPurchaseVirtualGood(VirtualGood virtualGood, CallbackContext callbackContext, GalnofenException e);

}
