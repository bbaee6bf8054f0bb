/*
 * Base for sources of one named Modvars: subclasses supply produce, and refresh copies its result
 * into the held Modvars.
 */
package galnofen.android.impl.vars;

import galnofen.android.impl.util.Logger;

import org.json.JSONObject;

public abstract class ModvarsProducer {

	protected static final Logger LOGGER = new Logger(ModvarsProducer.class, "MODVARS");

	protected final Modvars modvars;

	/**
	 * getName runs before the subclass constructor body, so it must not depend on subclass fields.
	 */
	protected ModvarsProducer() {
		this.modvars = new Modvars(getName(), null);
	}

	protected abstract String getName();

	protected abstract JSONObject produce() throws Exception;

	protected Modvars getModVars() {
		return modvars;
	}

	public void refresh() {
		try {
			final JSONObject product = produce();
			// A null result or an exception leaves the previous values, which stay null until the
			// first successful produce.
			if (product != null) {
				modvars.setValues(product);
			}
		} catch (Exception e) {
			LOGGER.d("Error refreshing modvars " + getName() + " " + e.getMessage());
		}
	}

}
