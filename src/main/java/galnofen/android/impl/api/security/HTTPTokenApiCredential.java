/*
 * Sets the Authorization header to the fixed scheme prefix plus the token given at construction; a
 * null request is ignored.
 */
package galnofen.android.impl.api.security;

import galnofen.android.impl.api.ApiRequest;

public class HTTPTokenApiCredential implements ApiCredential {

	private String token;

	private static final String AUTH_SCHEME = "GALNOFEN ";

	public HTTPTokenApiCredential(String token) {
		this.token = token;
	}

	public void signApiRequest(ApiRequest request) {
		if (request != null) {
			request.setHeader("Authorization", AUTH_SCHEME + token);
		}
	}

}
