/*
 * Mutable holder of one purchase's details, filled through setters and read through getters.
 * Nothing is validated, derived or copied here, so every value is exactly what the last setter
 * stored. A field never set stays null, 0 or 0.0, and readers must accept those defaults.
 */
package galnofen.android.appevent.impl;

/**
 * Data of one in-app purchase, for the analytics plugins.
 */
public class TrackIapInfo {

    private String virtualGoodId;
    /**
     * The quantity is not checked, so zero or negative values are stored as given.
     */
    private int quantity;
    private String purchaseResponse;
    private String appStoreSku;
    private String transactionId;
    private String orderId;
    private String appStore;
    private String appStoreProductTitle;
    /**
     * This holds only the amount; its currency lives apart in the currency field, and neither
     * field is checked against the other or rounded.
     */
    private double price;
    private String currency;

    public String getVirtualGoodId() {
        return virtualGoodId;
    }

    public void setVirtualGoodId(String virtualGoodId) {
        this.virtualGoodId = virtualGoodId;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public String getPurchaseResponse() {
        return purchaseResponse;
    }

    public void setPurchaseResponse(String purchaseResponse) {
        this.purchaseResponse = purchaseResponse;
    }

    public String getAppStoreSku() {
        return appStoreSku;
    }

    public void setAppStoreSku(String appStoreSku) {
        this.appStoreSku = appStoreSku;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getAppStore() {
        return appStore;
    }

    public void setAppStore(String appStore) {
        this.appStore = appStore;
    }

    public String getAppStoreProductTitle() {
        return appStoreProductTitle;
    }

    public void setAppStoreProductTitle(String appStoreProductTitle) {
        this.appStoreProductTitle = appStoreProductTitle;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public String getCurrency() {
        return currency;
    }

    /**
     * Any string is accepted, null included; the value is not checked against a list of currency
     * codes.
     */
    public void setCurrency(String currency) {
        this.currency = currency;
    }
}
