/*
 * Reads the current API session object through the manager on every refresh; if the chain throws
 * or yields null, refresh keeps the previous values.
 */
package galnofen.android.impl.vars;

import galnofen.android.impl.api.ApiManager;

import org.json.JSONObject;

public class ApiSessionModvarsProducer extends ModvarsProducer {

	private final ApiManager apiManager;

	public ApiSessionModvarsProducer(ApiManager apiManager) {
		this.apiManager = apiManager;
	}

	@Override
	protected String getName() {
		return "apiSession";
	}

	@Override
	protected JSONObject produce() throws Exception {
		return apiManager.getApiSessionManager().getApiSession().getSession();
	}

}
