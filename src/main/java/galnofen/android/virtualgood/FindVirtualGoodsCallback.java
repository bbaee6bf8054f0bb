package galnofen.android.virtualgood;

import java.util.List;

import galnofen.android.Callback;
import galnofen.android.CallbackContext;
import galnofen.android.GalnofenException;

/**
 * A callback to handle the results of a virtual goods query.
 * 
 */
public interface FindVirtualGoodsCallback extends Callback {

    /**
     * Callback for a virtual goods query.
     * 
     * <p>
     * The list of virtual goods is returned if the query was successful,
     * otherwise an exception with details is returned in the
     * {@link galnofen.android.GalnofenException} parameter.
     * </p>
     * 
     * @param virtualGoods
     *            the list of virtual goods returned by the query;
     *            <code>null</code> if the query fails
     * @param callbackContext
     *            the context from which the callback is invoked.
     * @param e
     *            if present contains an exception with details showing why the
     *            query could not be performed
     */
    void onFindVirtualGoods(List<VirtualGood> virtualGoods, CallbackContext callbackContext, GalnofenException e);

}
