/*
 * Takes the opt-out state as JSON on every refresh and adds the advertising ID tracking flag under
 * advIdTrack; a null result from toJson throws here, and refresh keeps the earlier values.
 */
package galnofen.android.impl.vars;

import galnofen.android.impl.OptOut;

import org.json.JSONObject;

public class OptOutModvarsProducer extends ModvarsProducer {

	private final static String KEY_ADVID_TRACKING = "advIdTrack";
	private final OptOut optOut;

	public OptOutModvarsProducer(OptOut optOut) {
		this.optOut = optOut;
	}

	@Override
	protected String getName() {
		return "optout";
	}

	@Override
	protected JSONObject produce() throws Exception {
		final JSONObject json = optOut.toJson();
		//optout modvars should also contain ad tracking related information.
		json.put(KEY_ADVID_TRACKING, optOut.getAdvertisingIdTracking());
		return json;
	}

}
