/*
 * Supplies a fixed object naming this library and its platform, built once in the constructor and
 * returned as the same instance on every refresh.
 */
package galnofen.android.impl.vars;

import org.json.JSONException;
import org.json.JSONObject;

public class AgentModvarsProducer extends ModvarsProducer {
	private final JSONObject agent;

	public AgentModvarsProducer() {
		this.agent = new JSONObject();
		try {
			this.agent.put("name", "galnofen");
			this.agent.put("platform", "android");
			this.agent.put("ver", "5.8.0");
		} catch (JSONException e) {
			LOGGER.e(e);
		}
	}

	@Override
	protected String getName() {
		return "agent";
	}

	@Override
	protected JSONObject produce() throws Exception {
		return agent;
	}

}
