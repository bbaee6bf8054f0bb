/*
 * Static entry points that build find and restore commands, each bound to the shared
 * GalnofenInternal instance.
 */
package galnofen.android.virtualgood;

import galnofen.android.impl.GalnofenInternal;

public class VirtualGoods {


    static public FindVirtualGoodsCommand find() {
        return new FindVirtualGoodsCommand(GalnofenInternal.getInstance());
    }

    static public RestoreVirtualGoodsCommand restore() {
        return new RestoreVirtualGoodsCommand(GalnofenInternal.getInstance());
    }

}
