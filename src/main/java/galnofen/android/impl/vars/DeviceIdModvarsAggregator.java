/*
 * Flattens the values of the two listed producers into one object under the name deviceId, with no
 * per-producer nesting.
 */
package galnofen.android.impl.vars;

public class DeviceIdModvarsAggregator extends ModvarsAggregator {
	private static final String[] MODVARS = { "deviceFingerprint",
			"googleAdvertisingId" };

	@Override
	protected boolean shouldIncludeNamespace() {
		return false;
	}

	@Override
	protected String getName() {
		return "deviceId";
	}

	@Override
	protected String[] getNamesOfModvarsToAggregate() {
		return MODVARS;
	}

}
