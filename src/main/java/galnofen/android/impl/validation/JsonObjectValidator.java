/*
 * Checks that a JSON object and key are both given and that the key is present, failing rather
 * than throwing on any JSONException.
 */
package galnofen.android.impl.validation;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonObjectValidator implements Validator {

	private final JSONObject jsonObject;
	private final String key;

	public JsonObjectValidator(JSONObject jsonObject, String key) {
		this.jsonObject = jsonObject;
		this.key = key;
	}

	@Override
	public boolean validate() {
		if (jsonObject != null && key != null) {
			if (jsonObject != null) {
				try {
					// A key mapped to JSONObject.NULL passes, since get returns that sentinel
					// rather than null.
					if(!jsonObject.has(key)){
						return false;
					}
					if (jsonObject.get(key)==null) {
						return false;
					}
				} catch (JSONException e) {
					return false;
				}
			}
			return true;
		}
		return false;
	}

	@Override
	public String getErrorMessage() {
		return "Invalid argument " + this.key;
	}

}
