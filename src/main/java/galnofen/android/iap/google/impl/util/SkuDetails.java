/*
 * Parses one SKU details JSON string once into final fields and keeps the raw string for any value
 * it does not extract. Invalid JSON throws JSONException, while absent keys read as empty strings.
 */
package galnofen.android.iap.google.impl.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A SKU's store listing as Google Play's billing service reports it; getOriginalJson() gives the raw JSON
 * (with price_amount_micros).
 */
public class SkuDetails {

    private final String mOriginalJson;
    private final String mSku;
    private final String mPrice;
    private final String mCurrencyCode;
    private final String mTitle;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        mOriginalJson = jsonSkuDetails;
        JSONObject o = new JSONObject(jsonSkuDetails);
        mSku = o.optString("productId");
        // The price is kept as the text the JSON gives. A numeric amount has to be read from the
        // raw JSON.
        mPrice = o.optString("price");
        mCurrencyCode = o.optString("price_currency_code");
        mTitle = o.optString("title");
    }

    public String getSku() {
        return mSku;
    }

    public String getPrice() {
        return mPrice;
    }

    public String getCurrencyCode() {
        return mCurrencyCode;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }
}
