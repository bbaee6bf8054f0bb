package galnofen.android.virtualitem;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The virtual items, with their quantities, that a virtual good or a message holds.
 */
public class VirtualItemBundle implements Serializable {

    private final ArrayList<VirtualItemAndQuantity> virtualItemAndQuantities;

    public VirtualItemBundle(List<VirtualItemAndQuantity> virtualItemAndQuantities) {
        this.virtualItemAndQuantities = new ArrayList<VirtualItemAndQuantity>(virtualItemAndQuantities);
    }

    public List<VirtualItemAndQuantity> getVirtualItemAndQuantities() {
        return virtualItemAndQuantities;
    }
}
