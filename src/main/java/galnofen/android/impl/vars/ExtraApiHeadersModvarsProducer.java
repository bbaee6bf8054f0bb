/*
 * Loads an optional header provider class by name through the application class loader and keeps
 * its header object, or an empty one when loading, casting or instantiation fails. The stored
 * object is returned by every refresh, so changes made by setEnvarsFp show up there.
 */
package galnofen.android.impl.vars;

import android.content.Context;

import galnofen.android.impl.api.ExtraApiHeader;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provides extra API header values, loaded from an optional
 * galnofen.android.impl.DefaultExtraApiHeader class if present.
 */
public class ExtraApiHeadersModvarsProducer extends ModvarsProducer {
	private final Context context;
	private final JSONObject header;

	public ExtraApiHeadersModvarsProducer(Context context) {
		this.context = context;
		JSONObject loadedHeader = new JSONObject();
		try {
			Class<?> clz = context.getApplicationContext()
					.getClassLoader()
					.loadClass("galnofen.android.impl.DefaultExtraApiHeader");
			ExtraApiHeader extraApiHeader = (ExtraApiHeader) clz.newInstance();

			// A null header keeps the empty object, so header is never null.
			if (extraApiHeader.getExtraApiHeader() != null) {
				loadedHeader = extraApiHeader.getExtraApiHeader();
			}
		} catch (Exception e) {
			LOGGER.d("ExtraApiHeader not found.");
		}

		this.header = loadedHeader;
	}

	@Override
	protected String getName() {
		return "extraApiHeader";
	}

	@Override
	protected JSONObject produce() throws Exception {
		return header;
	}
	
	/**
	 * Writes into the same header object, which may be the instance the provider returned.
	 */
	public void setEnvarsFp(JSONObject newFp) throws JSONException {
		header.put("envarsFp", newFp);
	}
}
