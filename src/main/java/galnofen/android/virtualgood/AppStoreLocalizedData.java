package galnofen.android.virtualgood;

import java.io.Serializable;

import org.json.JSONObject;

/**
 *  Represents localized data coming from the app store.
 */
public class AppStoreLocalizedData implements Serializable {

    protected JSONObject info;

    public AppStoreLocalizedData(JSONObject info) {
        this.info = info;
    }

    /**
     * A localized title for an IAP item.
     */
    public String getProductTitle() {
        // Never null: empty when there is no info or no productTitle key.
        String productTitle = "";
        if (info != null) {
            productTitle = info.optString("productTitle", "");
        }
        return productTitle;
    }

    /**
     * A localized price and currency for an IAP item.
     */
    public PriceAndCurrency getPriceAndCurrency() {
        // hasValue records whether the "value" key was present, so a real 0.0 can be told apart
        // from the missing-key default.
        return new PriceAndCurrency(info.optString("localPrice", ""), info.optString("currency", ""), info
                .optDouble("value", 0.0), info.has("value"));
    }
}
