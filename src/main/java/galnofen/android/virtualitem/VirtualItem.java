package galnofen.android.virtualitem;

import java.io.Serializable;

import galnofen.android.virtualitem.util.ImageValue;

import org.json.JSONObject;

/**
 * An item of the virtual store (a "product" of the envars <code>virtualstore</code>)
 * that virtual goods bundle and messages grant.
 */
public class VirtualItem implements Serializable {

    private final String virtualItemId;
    private final VirtualItemType type;
    private final String name;
    private final String description;
    private final ImageValue imageValue;
    private final String cargo; // as JSON text, which serializes with the item

    protected VirtualItem(String virtualItemId, VirtualItemType type, String name, String description,
            ImageValue imageValue, JSONObject cargo) {
        this.virtualItemId = virtualItemId;
        this.type = type;
        this.name = name;
        this.description = description;
        this.imageValue = imageValue;
        this.cargo = cargo != null ? cargo.toString() : null;
    }

    public String getVirtualItemId() {
        return virtualItemId;
    }

    public VirtualItemType getType() {
        return type;
    }
}
