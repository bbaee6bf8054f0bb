package galnofen.android.virtualitem;

import java.util.List;

import galnofen.android.Callback;
import galnofen.android.CallbackContext;
import galnofen.android.GalnofenException;

/**
 * A callback to handle the results of a virtual items query.
 */
public interface FindVirtualItemsCallback extends Callback {

    /**
     * Callback for a virtual items query.
     *
     * @param virtualItems
     *            the virtual items found; <code>null</code> if the query fails
     * @param callbackContext
     *            the context from which the callback is invoked.
     * @param e
     *            if present, the reason why the query failed
     */
    void onFindVirtualItems(List<VirtualItem> virtualItems, CallbackContext callbackContext, GalnofenException e);

}
