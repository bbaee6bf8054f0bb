/*
 * Reuses the parent's cached authorization value but stores it in the request payload's auth field
 * instead of an HTTP header.
 */
package galnofen.android.impl.api.security;

import galnofen.android.impl.GalnofenContext;
import galnofen.android.impl.api.ApiRequest;

public class PayloadApiCredential extends HTTPBasicApiCredential implements ApiCredential {

	public PayloadApiCredential(GalnofenContext env) {
		super(env);
	}

	@Override
	public void signApiRequest(ApiRequest request) {
		if (request != null) {
			request.getApiPayload().setAuth(getAuthHeader());
		}
	}

}
