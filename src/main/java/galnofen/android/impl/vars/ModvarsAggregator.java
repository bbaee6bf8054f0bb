/*
 * Combines the values of several producers into one Modvars held under the aggregator's own name.
 */
package galnofen.android.impl.vars;

import java.util.ArrayList;
import java.util.Iterator;

import galnofen.android.impl.util.Logger;

import org.json.JSONObject;

public abstract class ModvarsAggregator {
	protected static final Logger LOGGER = new Logger(ModvarsAggregator.class, "MODVARS");

	protected final Modvars modvars;

	/**
	 * getName runs before the subclass constructor, so it must return a constant that needs no
	 * subclass fields.
	 */
	protected ModvarsAggregator() {
		this.modvars = new Modvars(getName(), null);
	}

	protected abstract String getName();

	protected abstract boolean shouldIncludeNamespace();

	protected abstract String[] getNamesOfModvarsToAggregate();

	protected Modvars getModVars() {
		return modvars;
	}

	/**
	 * Builds a fresh object on each call: an empty entry is skipped, an entry that throws is
	 * logged and skipped, and the result replaces the previous values even when nothing was added.
	 */
	protected void inject(ArrayList<Modvars> modvarsList) {
		try {
			JSONObject json = new JSONObject();
			final boolean includeNamespace = shouldIncludeNamespace();
			for (Modvars m : modvarsList) {
				try {
					if (m.isEmpty()) {
						continue;
					}
					if (includeNamespace) {
						json.put(m.key, m.getValues());
					} else {
						// Flattening lets a later producer's key overwrite an earlier one with the
						// same name.
						final JSONObject value = m.getValues();
						final Iterator<String> keyIt = m.getValues().keys();
						while (keyIt.hasNext()) {
							String key = keyIt.next();
							json.put(key, value.get(key));
						}
					}
				} catch (Exception e) {
					LOGGER.w("Error aggregating modvars");
				}
			}
			modvars.setValues(json);
		} catch (Exception e) {
			LOGGER.d(e);
		}
	}

}
