/*
 * Builds an authorization value from the context's app id, app secret and package name and sets it
 * as the request's Authorization header. The token is joined with '$' separators, Base64-encoded,
 * prefixed with the scheme word, and cached after the first build.
 */
package galnofen.android.impl.api.security;

import android.util.Base64;

import static galnofen.android.impl.util.Base64.encodeToString;

import galnofen.android.impl.GalnofenContext;
import galnofen.android.impl.api.ApiRequest;

public class HTTPBasicApiCredential implements ApiCredential {

	private static final String AUTH_HEADER_FORMAT = "GALNOFEN %s";

	private GalnofenContext env;

	private String authHeader;

	public HTTPBasicApiCredential(GalnofenContext env) {
		this.env = env;
	}

	public String getAuthHeader() {
		// Built lazily and then reused, so later changes to the context's id, secret or package
		// name are not picked up by this instance.
		if (authHeader == null) {
			String ptoken = String.format("%s$%s$%s", env.getAppId(), env.getAppSecret(), env.getPackageName());

			try {
				this.authHeader = String.format(AUTH_HEADER_FORMAT, new String(Base64.encode(ptoken.getBytes(), Base64.NO_WRAP | Base64.URL_SAFE)));
			} catch (NoClassDefFoundError error) {
				this.authHeader = String.format(AUTH_HEADER_FORMAT, encodeToString(ptoken.getBytes(), false));
			}
		}

		return this.authHeader;
	}

	public void signApiRequest(ApiRequest request) {
		if (request != null) {
			request.setHeader("Authorization", getAuthHeader());
		}
	}

}
