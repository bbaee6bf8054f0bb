/*
 * Keeps four privacy opt-out choices, loads them from the Store at construction, and on each
 * change writes the new value back, updates memory and notifies OptOutChangeCallback listeners.
 * Each query combines the stored choice with the current age rating, so Child and Mixed ratings
 * force every opt-out on. Targeted ads are also opted out when the advertising-ID tracking modvar
 * is false. toJson reports these effective answers rather than the raw stored flags.
 */
package galnofen.android.impl;

import galnofen.android.AgeRating;
import galnofen.android.impl.callback.CallbackCenter;
import galnofen.android.impl.services.Store;
import galnofen.android.impl.util.JsonHelper;
import galnofen.android.impl.util.Logger;
import galnofen.android.impl.vars.ModvarsManager;

import org.json.JSONException;
import org.json.JSONObject;

public class OptOut {

	private static final Logger LOGGER = new Logger(OptOut.class);
	/**
	 * The stored keys are also the toJson keys, and the limitDataUsage choice is stored under
	 * usageTracking.
	 */
	private static final String KEY_USAGE_TRACKING = "usageTracking";
	private static final String KEY_AD_TRACKING = "adTracking";
	private static final String KEY_LOCATION_TRACKING = "locationTracking";
	private static final String KEY_PERSONAL_IDENTIFICATION = "personalIdentification";
	
	private boolean limitDataUsage;
	private boolean targetedAds;
	private boolean locationTracking;
	private boolean personalIdentification;
	
	private Store store;
	private CallbackCenter callbackCenter;
	private ModvarsManager modvarsManager;
	private GalnofenContext galnofenContext;

	public OptOut(Store store, CallbackCenter callbackCenter, ModvarsManager modvarsMgr, GalnofenContext context) {
		this.store = store;
		this.callbackCenter = callbackCenter;
		this.modvarsManager = modvarsMgr;
		this.galnofenContext = context;
		
		String storedUsageTracking = store.get(KEY_USAGE_TRACKING, this);
		// A missing entry reads as false, and Boolean.parseBoolean also returns false for any text
		// other than "true" in any letter case, so with nothing stored every choice starts off.
		limitDataUsage = storedUsageTracking != null && Boolean.parseBoolean(storedUsageTracking);
		
		String storedAdTracking = store.get(KEY_AD_TRACKING, this);
		targetedAds = storedAdTracking != null && Boolean.parseBoolean(storedAdTracking);
		
		String storedLocationTracking = store.get(KEY_LOCATION_TRACKING, this);
		locationTracking = storedLocationTracking != null && Boolean.parseBoolean(storedLocationTracking);
		
		String storedPersonalIdentification = store.get(KEY_PERSONAL_IDENTIFICATION, this);
		personalIdentification = storedPersonalIdentification != null && Boolean.parseBoolean(storedPersonalIdentification);
	}

	public boolean isLimitDataUsage() {
		try{
			// Any exception thrown while computing the answer makes it false, which reports no
			// opt-out even when the stored choice was true.
			return isChildSafe() || limitDataUsage;
		}
		catch(Exception e){
			LOGGER.d(e);
			return false;
		}
	}

	public void setLimitDataUsage(boolean limit) {
		// The value is saved before the field changes, and only then are listeners told, so a
		// listener that reads this object sees the new value.
		store.save(KEY_USAGE_TRACKING, String.valueOf(limit), this);
		limitDataUsage = limit;
		getCallback().onOptOutChange();
	}

	public boolean isOptOutTargetedAds() {
		try{
			// There are three ways to opt out: a Child or Mixed rating, the stored choice, or
			// googleAdvIdTrack being false in the googleAdvertisingId modvar. An exception in any
			// of them turns the whole answer false.
			return isChildSafe() || targetedAds || !getAdvertisingIdTracking();
		}
		catch(Exception e){
			LOGGER.d(e);
			return false;
		}
	}

	public void setOptOutTargetedAds(boolean optOut) {
		store.save(KEY_AD_TRACKING, String.valueOf(optOut), this);
		targetedAds = optOut;
		getCallback().onOptOutChange();
	}

	public boolean isOptOutLocationTracking() {
		try{
			return isChildSafe() || locationTracking;
		}
		catch(Exception e){
			LOGGER.d(e);
			return false;
		}
	}

	public void setOptOutLocationTracking(boolean optOut) {
		store.save(KEY_LOCATION_TRACKING, String.valueOf(optOut), this);
		locationTracking = optOut;
		getCallback().onOptOutChange();
	}

	public boolean isOptOutPersonalIdentification() {
		try{
			return isChildSafe() || personalIdentification;
		}
		catch(Exception e){
			LOGGER.d(e);
			return false;
		}
	}

	public void setOptOutPersonalIdentification(boolean optOut) {
		store.save(KEY_PERSONAL_IDENTIFICATION, String.valueOf(optOut), this);
		personalIdentification = optOut;
		getCallback().onOptOutChange();
	}
	
	public boolean getAdvertisingIdTracking() {
		// Reads googleAdvIdTrack from the googleAdvertisingId modvar values, with true given to
		// asBoolean as its fallback.
		return JsonHelper.traverse(modvarsManager.get("googleAdvertisingId").getValues(), "googleAdvIdTrack").asBoolean(true);
	}
	
	public JSONObject toJson(){
		JSONObject json = null;
		try{
			json = new JSONObject();
			// Each entry is the effective answer, so with a Child rating all four are true. A
			// JSONException makes the method return null rather than a partial object.
			json.put(KEY_AD_TRACKING, isOptOutTargetedAds());
			json.put(KEY_USAGE_TRACKING, isLimitDataUsage());
			json.put(KEY_LOCATION_TRACKING, isOptOutLocationTracking());
			json.put(KEY_PERSONAL_IDENTIFICATION, isOptOutPersonalIdentification());
		}
		catch (JSONException e) {
			LOGGER.d(e);
			json = null;
		}
		return json;
	}
	
	/**
	 * Notifies listeners without changing any stored choice. The answers they read back can still
	 * differ from before if the age rating or the modvar has changed since.
	 */
	public void refresh(){
		getCallback().onOptOutChange();
	}

	private OptOutChangeCallback getCallback() {
		return callbackCenter.getCallbackOnSystemAndDefaultChannel(OptOutChangeCallback.class);
	}

	private boolean isChildSafe() {
		AgeRating rating = galnofenContext.getCurrentAgeRating();
		// Any other rating, null included, counts as not child safe.
		return rating == AgeRating.Child || rating == AgeRating.Mixed;
	}
	
}
