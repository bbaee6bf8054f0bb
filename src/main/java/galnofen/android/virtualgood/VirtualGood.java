/*
 * Holds one purchasable virtual good: identity, linked item bundle, display data, price,
 * categories, cargo JSON and annotations built from flags. The constructor is protected, so
 * instances come from this package or subclasses. Most fields are fixed at construction; app store
 * localized data starts null and is attached later through its setter. Equality and hashing use
 * only the virtual good id, and purchase(Activity) wraps this object in a
 * PurchaseVirtualGoodCommand that the caller then executes.
 */
package galnofen.android.virtualgood;

import android.app.Activity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

import galnofen.android.impl.CargoSupport;
import galnofen.android.impl.GalnofenInternal;
import galnofen.android.impl.util.Logger;
import galnofen.android.virtualitem.VirtualItemBundle;
import galnofen.android.virtualitem.util.ImageValue;

import org.json.JSONObject;

public class VirtualGood implements CargoSupport, Serializable {

    private static final Logger log = new Logger(VirtualGood.class);

    /**
     * Mutable through setAppStoreLocalizedData; the constructor leaves it null.
     */
    private AppStoreLocalizedData appStoreLocalizedData;

    /**
     * Sole key for equals and hashCode; a null id makes hashCode, and equals against a different
     * VirtualGood, throw NullPointerException.
     */
    private final String virtualGoodId;

    private final VirtualItemBundle virtualItemBundle;

    private final String name;
    private final String description;
    private final PriceAndCurrency amount;
    private final ImageValue imageValue;
    /**
     * The list passed in is stored and returned as is by getCategories, so changes made through
     * either reference are seen by both.
     */
    private final ArrayList<String> categories;
    private final JSONObject cargo;
    private final int seqNo;
    private boolean variableQuantity;
    private final String sku;
    private boolean visible;
    /**
     * Built once from the flags JSON; an empty list, never null, when no flags are given.
     */
    private final ArrayList<VirtualGoodAnnotation> annotations;

    /**
     * flags is not kept; it only feeds createAnnotations, which turns each of its keys into an
     * annotation.
     */
    protected VirtualGood(String virtualGoodId, VirtualItemBundle virtualItemBundle, String name, String description,
            PriceAndCurrency amount, ImageValue imageValue, ArrayList<String> categories, JSONObject cargo,
            boolean visible, int seqNo, JSONObject flags, boolean variableQuantity, String sku) {

        this.virtualGoodId = virtualGoodId;
        this.virtualItemBundle = virtualItemBundle;
        this.name = name;
        this.description = description;
        this.amount = amount;
        this.imageValue = imageValue;
        this.categories = categories;
        this.cargo = cargo;
        this.seqNo = seqNo;
        this.variableQuantity = variableQuantity;
        this.sku = sku;

        // Starts with no localized data; store data is attached afterward through the setter.
        setAppStoreLocalizedData(null);
        this.visible = visible;
        annotations = createAnnotations(flags);

    }

    public String getVirtualGoodId() {
        return virtualGoodId;
    }

    /**
     * SKU to identify the virtual good item
     */
    public String getSku() {
        return sku;
    }

    public VirtualItemBundle getVirtualItemBundle() {
        return virtualItemBundle;
    }

    /**
     * Name of the virtual good
     */
    public String getName() {
        return name;
    }

    /**
     * Description of the virtual good
     */
    public String getDescription() {
        return description;
    }

    /**
     * Price and currency of the virtual good. It's only for item non-localized
     * data
     */
    public PriceAndCurrency getPriceAndCurrency() {
        return amount;
    }

    /**
     * Categories that the virtual good belongs to.
     */
    public ArrayList<String> getCategories() {
        return categories;
    }

    /**
     * The image of the virtual good.
     */
    public ImageValue getImage() {
        return imageValue;
    }

    /**
     * The localized app store data for the virtual good.
     */
    public AppStoreLocalizedData getAppStoreLocalizedData() {
        return appStoreLocalizedData;
    }

    /**
     * Replaces any earlier localized data; passing null clears it.
     */
    public void setAppStoreLocalizedData(AppStoreLocalizedData appStoreLocalizedData) {
        this.appStoreLocalizedData = appStoreLocalizedData;
    }

    public ArrayList<VirtualGoodAnnotation> getAnnotations() {
        return annotations;
    }

    public int getSeqNo() {
        return seqNo;
    }

    /**
     * If virtual good quantity can be changed after purchased
     */
    public boolean isVariableQuantity() {
        return variableQuantity;
    }

    /**
     * If the virtual good should be visible
     */
    public boolean isVisible() {
        return visible;
    }

    @Override
    public JSONObject getCargo() {
        return cargo;
    }

    /**
     * Creates but does not run the command; callers then call execute, optionally after setting a
     * callback. A null activity is only caught at execute time, where validate reports it through
     * the callback.
     */
    public PurchaseVirtualGoodCommand purchase(Activity activity) {
        return new PurchaseVirtualGoodCommand(GalnofenInternal.getInstance(), this, activity);
    }

    /**
     * Each key in the flags object becomes one annotation whose value is the key's string form, or
     * empty if optString finds none; for example {"hot":true} yields an annotation named hot with
     * value "true". A null node gives an empty list.
     */
    private ArrayList<VirtualGoodAnnotation> createAnnotations(JSONObject annotationsNode) {
        ArrayList<VirtualGoodAnnotation> annotations = new ArrayList<VirtualGoodAnnotation>();
        if (annotationsNode != null) {
            Iterator<String> keys = annotationsNode.keys();
            while (keys.hasNext()) {
                String name = keys.next();
                annotations.add(new VirtualGoodAnnotation(name, annotationsNode.optString(name, "")));
            }
        }

        return annotations;
    }

    /**
     * Equal when the same instance, or another VirtualGood with an equal id; sku, price and all
     * other fields are ignored.
     */
    @Override
    public boolean equals(Object o) {
        boolean result = true;
        if (this != o) {
            if (!(o instanceof VirtualGood)) {
                result = false;
            } else {
                VirtualGood that = (VirtualGood) o;
                if (!virtualGoodId.equals(that.virtualGoodId)) {
                    result = false;
                }
            }
        }
        return result;
    }

    /**
     * Consistent with equals by hashing only the id, so goods with the same id count as one entry
     * in hash-based sets.
     */
    @Override
    public int hashCode() {
        return virtualGoodId.hashCode();
    }
}
