/*
 * An immutable pair of a virtual item and a count. The count is stored as given, with no check
 * against zero or negative values.
 */
package galnofen.android.virtualitem;

import java.io.Serializable;

/**
 * A {@link VirtualItem} and how many of it.
 */
public class VirtualItemAndQuantity implements Serializable {

    private final VirtualItem virtualItem;
    private final int quantity;

    public VirtualItemAndQuantity(VirtualItem virtualItem, int quantity) {
        this.virtualItem = virtualItem;
        this.quantity = quantity;
    }

    public VirtualItem getVirtualItem() {
        return virtualItem;
    }

    public int getQuantity() {
        return quantity;
    }
}
