package galnofen.android.virtualgood.impl.callback;

import galnofen.android.Callback;
import galnofen.android.GalnofenException;

/**
 * Callback for when Virtual good packages are updated.
 * */
public interface VirtualGoodsUpdateCallback extends Callback {
    /**
     * Called when virtual good packages are updated; any error arrives as the exception argument.
     */
    public void onVirtualGoodsUpdate(GalnofenException galnofenException);
}
