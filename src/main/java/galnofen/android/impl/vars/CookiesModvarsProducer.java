/*
 * Fetches the cookies object from the shared Cookies instance on every refresh, so the latest
 * cookies appear each time.
 */
package galnofen.android.impl.vars;

import galnofen.android.impl.api.Cookies;

import org.json.JSONObject;

public class CookiesModvarsProducer extends ModvarsProducer {

	private final Cookies cookies;

	public CookiesModvarsProducer(Cookies cookies) {
		this.cookies = cookies;
	}

	@Override
	protected String getName() {
		return "cookies";
	}

	@Override
	protected JSONObject produce() throws Exception {
		return cookies.getCookies();
	}

}
