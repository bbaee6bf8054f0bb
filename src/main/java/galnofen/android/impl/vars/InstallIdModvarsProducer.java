/*
 * Wraps the install ID in a new object on each refresh; a null ID gives an empty object.
 */
package galnofen.android.impl.vars;

import org.json.JSONObject;

public class InstallIdModvarsProducer extends ModvarsProducer {

	private final String installId;

	public InstallIdModvarsProducer(String installId) {
		this.installId = installId;
	}

	@Override
	protected String getName() {
		return "installId";
	}

	@Override
	protected JSONObject produce() throws Exception {
		JSONObject json = new JSONObject();
		json.put("installId", installId);
		return json;
	}

}
