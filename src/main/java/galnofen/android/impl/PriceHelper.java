/*
 * Pulls the first number out of a price string that may carry a currency symbol and parses it with
 * the parsing locale's NumberFormat. The result is returned as a double, as micros, or reformatted
 * for the output locale behind a given currency code.
 */
package galnofen.android.impl;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.Currency;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PriceHelper {
	
	private final Locale parserLocale;
	private final Locale formatLocale;
	private final NumberFormat parser;
	/**
	 * Matches the first run of digits, commas and dots, so in "EUR 1.234,56" it finds "1.234,56",
	 * which a German parsing locale then reads as 1234.56.
	 */
	static private Pattern pattern = Pattern.compile("([\\d,.]+)");
	
	public PriceHelper() {
		this(Locale.getDefault(), Locale.getDefault());
	}
	
	public PriceHelper(Locale parsingLoc) {
		this(parsingLoc, Locale.getDefault());
	}
	
	public PriceHelper(Locale parsingLoc, Locale outputLoc) {
		this.parserLocale = parsingLoc;
		this.parser = NumberFormat.getInstance(parsingLoc);
		this.formatLocale = outputLoc;
	}
	
	public String extractPriceString(CharSequence priceWithCurrency) throws Exception {
		Matcher m = pattern.matcher(priceWithCurrency);
		// When nothing matches, find returns false and group throws IllegalStateException, which
		// reaches the caller.
		m.find();
		return m.group();
	}
	
	public Number parse(CharSequence priceWithCurrency) throws Exception {
		return parser.parse(extractPriceString(priceWithCurrency));
	}
	
	public long getPriceMicros(CharSequence priceWithCurrency) throws Exception {
		// Scales by a million and drops the fraction, so 1.5 becomes 1500000.
		return new BigDecimal(parse(priceWithCurrency).doubleValue() * 1000000).longValue();
	}
	
	public double getPrice(CharSequence priceWithCurrency) throws Exception {
		return parse(priceWithCurrency).doubleValue();
	}
	
	public String getFormatedPriceWithDefaultLocale(String currencyCode, CharSequence priceWithCurrency) throws Exception {
		NumberFormat f = NumberFormat.getInstance(formatLocale);
		// Fraction digits come from the output locale's currency, not from currencyCode: with a US
		// output locale, "EUR 1.234,56" parsed as German yields "EUR 1,234.56".
		// Currency.getInstance throws for a locale without a country.
		Currency c = Currency.getInstance(formatLocale);
	    f.setMaximumFractionDigits(c.getDefaultFractionDigits());
	    f.setMinimumFractionDigits(c.getDefaultFractionDigits());
	    return String.format("%s %s",currencyCode,f.format(parse(priceWithCurrency)));
	}
}
