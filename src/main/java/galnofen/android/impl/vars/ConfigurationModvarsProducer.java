/*
 * Records the configured app ID once at construction; later changes to the configuration object
 * are not seen, since refresh returns the stored object.
 */
package galnofen.android.impl.vars;

import galnofen.android.Configuration;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfigurationModvarsProducer extends ModvarsProducer {
	private final JSONObject jsonObject;

	public ConfigurationModvarsProducer(Configuration configuration) {
		this.jsonObject = new JSONObject();
		try {
			this.jsonObject.put("appId", configuration.getAppId());
		} catch (JSONException e) {
			// After a failure the object stays empty.
			LOGGER.e("ERROR creating modvars", e);
		}
	}

	@Override
	protected String getName() {
		return "configuration";
	}

	@Override
	protected JSONObject produce() throws Exception {
		return jsonObject;
	}

}
