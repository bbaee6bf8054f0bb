/*
 * Collects three string lists, categories, virtual good ids and skus, through chained setters that
 * each return the builder. The varargs setters and the add methods skip duplicates, while the list
 * setters copy their input as given. The getters return the builder's own lists, so a caller who
 * changes them changes the builder.
 */
package galnofen.android.virtualgood.impl;

import java.util.ArrayList;

public class VirtualGoodIdsAndCategoriesBuilder {
    private ArrayList<String> categories = new ArrayList<String>();
    private ArrayList<String> virtualGoodIds = new ArrayList<String>();
    private ArrayList<String> skus = new ArrayList<String>();

    /**
     * Clears the list first and keeps the first occurrence of each value; for example ("a", "b",
     * "a") gives [a, b].
     */
    public VirtualGoodIdsAndCategoriesBuilder setCategories(String... categories) {
        this.categories.clear();
        for (String category : categories) {
            if (!this.categories.contains(category)) {
                this.categories.add(category);
            }
        }
        return this;
    }

    /**
     * Replaces the contents without removing duplicates, so [a, a] stays [a, a].
     */
    public VirtualGoodIdsAndCategoriesBuilder setCategories(ArrayList<String> categories) {
        this.categories.clear();
        this.categories.addAll(categories);
        return this;
    }

    /**
     * Does nothing if the value is already present.
     */
    public VirtualGoodIdsAndCategoriesBuilder addCategory(String category) {
        if (!categories.contains(category)){
            categories.add(category);
        }
        return this;
    }

    public VirtualGoodIdsAndCategoriesBuilder setVirtualGoodIds(String... virtualGoodIds) {
        this.virtualGoodIds.clear();
        for (String virtualGoodId : virtualGoodIds) {
            if (!this.virtualGoodIds.contains(virtualGoodId)) {
                this.virtualGoodIds.add(virtualGoodId);
            }
        }
        return this;
    }

    public VirtualGoodIdsAndCategoriesBuilder setVirtualGoodIds(ArrayList<String> virtualGoodIds) {
        this.virtualGoodIds.clear();
        this.virtualGoodIds.addAll(virtualGoodIds);
        return this;
    }

    public VirtualGoodIdsAndCategoriesBuilder addVirtualGoodId(String virtualGoodId) {
        if (!virtualGoodIds.contains(virtualGoodId)){
            virtualGoodIds.add(virtualGoodId);
        }
        return this;
    }

    public VirtualGoodIdsAndCategoriesBuilder setSkus(String...skus) {
        this.skus.clear();
        for (String sku : skus) {
            if (!this.skus.contains(sku)) {
                this.skus.add(sku);
            }
        }
        return this;
    }

    public VirtualGoodIdsAndCategoriesBuilder setSkus(ArrayList<String> skus) {
        this.skus.clear();
        this.skus.addAll(skus);
        return this;
    }

    public VirtualGoodIdsAndCategoriesBuilder addSku(String sku) {
        if (!skus.contains(sku)){
            skus.add(sku);
        }
        return this;
    }


    /**
     * Returns the live list, not a copy.
     */
    public ArrayList<String> getVirtualGoodIds() {
        return virtualGoodIds;
    }

    public ArrayList<String> getCategories() {
        return categories;
    }

    public ArrayList<String> getSkus() {
        return skus;
    }
}
