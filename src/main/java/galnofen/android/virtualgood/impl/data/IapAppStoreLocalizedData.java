package galnofen.android.virtualgood.impl.data;

import galnofen.android.virtualgood.AppStoreLocalizedData;

import org.json.JSONObject;

/**
 * Wrapper for localized app price and virtual item quantities.
 */
public class IapAppStoreLocalizedData extends AppStoreLocalizedData {
    public IapAppStoreLocalizedData(JSONObject info) {
        super(info);
    }

    /**
     * Gets the price currency.
     *
     * @return the price currency.
     */
    public String getPriceCurrency() {
        // optString yields "" when "currency" is absent, which matches the result for a null info.
        return (info!=null ? info.optString("currency") : "");
    }

    /**
     *
     * Gets the price amount.
     *
     * @return The price amount.
     */
    public double getPriceAmount() {
        if(info!=null){
            // "value" wins over "price" when both are present; a present but non-numeric entry
            // gives NaN, not 0.0.
            if(info.has("value")){
                return info.optDouble("value");
            }else if(info.has("price")){
                return info.optDouble("price");
            }
        }

        return 0.0;
    }

    /**
     *
     * <p>Gets the number of virtual items.</p>
     *
     * @return The number of virtual items.
     */
    public int getVirtualQuantity() {
        // Defaults to 0 when virtualQty is absent or not a number.
        return info.optInt("virtualQty", 0);
    }
}
