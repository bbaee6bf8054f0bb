/*
 * Reads the default locale and time zone on every refresh, so changes made while running show up,
 * for example lang "en", country "US" and a time zone ID.
 */
package galnofen.android.impl.vars;

import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

public class LocaleModvarsProducer extends ModvarsProducer {

	@Override
	protected String getName() {
		return "locale";
	}

	@Override
	protected JSONObject produce() throws Exception {
		final JSONObject locale = new JSONObject();
		locale.put("lang", Locale.getDefault().getLanguage());
		locale.put("country", Locale.getDefault().getCountry());
		locale.put("timeZone", TimeZone.getDefault().getID());
		return locale;
	}

}
