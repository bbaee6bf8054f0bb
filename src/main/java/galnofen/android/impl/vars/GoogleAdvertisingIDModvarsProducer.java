/*
 * Reports the advertising ID and tracking flag given through the setters, but only while the
 * identifier config enables that feature, which is checked on every refresh.
 */
package galnofen.android.impl.vars;

import galnofen.android.impl.services.DeviceIdentifierConfig;

import org.json.JSONObject;

public class GoogleAdvertisingIDModvarsProducer extends ModvarsProducer {
	private String advertisingId;
	/**
	 * Defaults to false, so before any setter call the tracking flag is reported as true.
	 */
	private Boolean limitedAdTrackingEnabled = false;
    private final DeviceIdentifierConfig deviceIdentifierConfig;

	public GoogleAdvertisingIDModvarsProducer(DeviceIdentifierConfig deviceIdentifierConfig) {
	    this.deviceIdentifierConfig = deviceIdentifierConfig;
	}

	@Override
	protected String getName() {
		return "googleAdvertisingId";
	}
	
	public void setAdvertisingId(String advertisingId) {
		this.advertisingId = advertisingId;
	}
	
	public void setLimitedAdTrackingEnabled(Boolean limitedAdTrackingEnabled) {
		this.limitedAdTrackingEnabled = limitedAdTrackingEnabled;
	}

	@Override
	protected JSONObject produce() throws Exception {
		// When the feature is off, this empty object still replaces earlier values, since refresh
		// only skips null. A null ID leaves googleAdvId out, and a null flag throws while
		// unboxing, so refresh keeps the previous values.
		JSONObject json = new JSONObject();
		//set value for advid if feature is turned on.
		if(this.deviceIdentifierConfig.shouldEnableGoogleAdvertiserId()) {
			json.put("googleAdvId", advertisingId);
			// inverted: the flag tells whether tracking is enabled.
			json.put("googleAdvIdTrack",!limitedAdTrackingEnabled);	
		}
		return json;
	}

}
