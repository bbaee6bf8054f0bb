/*
 * Pairs a name with a JSON object of values, the unit that producers refresh and aggregators
 * combine.
 */
package galnofen.android.impl.vars;

import org.json.JSONObject;

public class Modvars {
	public final String key;
	private JSONObject values = null;

	public Modvars(String key, JSONObject value) {
		this.key = key;
		this.values = value;
	}

	public JSONObject getValues() {
		return values;
	}

	public void setValues(JSONObject values) {
		this.values = values;
	}

	/**
	 * Only a null object counts as empty; an empty JSONObject does not.
	 */
	public boolean isEmpty() {
		return (values == null);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof Modvars)) {
			return false;
		}

		Modvars modvars = (Modvars) o;

		// key must not be null, here or in hashCode.
		if (!key.equals(modvars.key)) {
			return false;
		}
		// Values are compared through JSONObject.equals, and hashCode mixes in the same fields so
		// that equal instances hash alike.
		if (values != null ? !values.equals(modvars.values) : modvars.values != null) {
			return false;
		}

		return true;
	}

	@Override
	public int hashCode() {
		int result = key.hashCode();
		result = 31 * result + (values != null ? values.hashCode() : 0);
		return result;
	}

	@Override
	public String toString() {
		return "Modvars{" +
				"key='" + key + '\'' +
				", values=" + values +
				'}';
	}
}
