package galnofen.android.virtualgood;

import java.util.List;

import galnofen.android.Callback;
import galnofen.android.CallbackContext;
import galnofen.android.GalnofenException;

/**
 * Interface for handling results from a restore virtual goods query.
 */
public interface RestoreVirtualGoodsCallback extends Callback {

    /**
     * Callback for handling restore virtual goods query result
     * 
     * @param virtualGoods
     *            list of virtual goods previously purchased by user.
     * @param callbackContext
     *            the context from which the callback is invoked.
     * @param e
     *            reason that a restore operation has failed.
     */
    void onRestoreVirtualGoods(List<VirtualGood> virtualGoods, CallbackContext callbackContext, GalnofenException e);

}
