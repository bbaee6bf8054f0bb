/*
 * Contract for attaching authentication to an outgoing ApiRequest; each implementation chooses
 * where the credential goes.
 */
package galnofen.android.impl.api.security;

import galnofen.android.impl.api.ApiRequest;

public interface ApiCredential {
	public void signApiRequest(ApiRequest request);
}
