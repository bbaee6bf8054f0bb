package galnofen.android.virtualgood;

import java.io.Serializable;
import java.text.NumberFormat;
import java.util.Currency;
import java.util.Locale;

/**
 * Immutable. hasValue marks whether value is real or the 0.0 default.
 */
public class PriceAndCurrency implements Serializable {
    private final String price;
    private final String currency;
    private final double value;
    private final boolean hasValue;

    public PriceAndCurrency(String price, String currency, double value, boolean hasValue) {
        this.price = price;
        this.currency = currency;
        this.value = value;
        this.hasValue = hasValue;
    }

    /**
     * Return the price of the product in the physical currency.
     * 
     * @return price
     */
    public String getPrice() {
        return this.price;
    }

    /**
     * Return the currency code of the currency that the product is listed in.
     * 
     * @return currency
     */
    public String getCurrency() {
        return this.currency;
    }

    /**
     * Return the value of the product that the user can use to get virtual
     * item.
     * 
     * @return value
     */
    public double getValue() {
        return this.value;
    }

    public boolean hasValue() {
        return this.hasValue;
    }

    @Override
    public String toString() {
        String formatted = "";

        // The numeric value is formatted only when present and a currency is set. Otherwise the
        // raw price string is used, or empty.
        if (hasValue && currency != null) {
            Locale formatLocale = Locale.getDefault();
            NumberFormat f = NumberFormat.getInstance(formatLocale);
            try {
                // Fraction digits follow the currency. Value 1.5 with "USD" gives "USD 1.50" under
                // an English locale, while "JPY" gives no decimals.
                Currency c = Currency.getInstance(currency);
                f.setMaximumFractionDigits(c.getDefaultFractionDigits());
                f.setMinimumFractionDigits(c.getDefaultFractionDigits());
            } catch (IllegalArgumentException e) {
                // no ISO 4217 code (e.g. taken from a formatted price): the number format's fraction digits
            }
            formatted = String.format("%s %s", currency, f.format(value));
        } else if (price != null) {
            formatted = price;
        }

        return formatted;
    }

}
