/*
 * Holds the app's remote configuration ("envars") as a JSON object keyed by namespace, and keeps
 * it in the store under a key tied to the package name, version name and version code. init loads
 * the stored copy, falling back to the bundled envars and then to an empty object, and fires
 * onEnvarsLoad when the result is non-empty. updateEnvars requests "getEnvars". handleResponse
 * applies a full replacement and/or setPlugin/unsetPlugin edits, checks fingerprints, saves the
 * result and notifies callbacks. Plugin configs nested under galnofen.plugins are moved to the top
 * level on the way in, but lookups still search both places.
 */
package galnofen.android.impl.services;

import java.util.Iterator;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import galnofen.android.Callback;
import galnofen.android.DetectEnvarsCargoChangeCallback;
import galnofen.android.GalnofenException;
import galnofen.android.impl.ApiException;
import galnofen.android.impl.ExceptionManager;
import galnofen.android.impl.GalnofenContext;
import galnofen.android.impl.api.Api;
import galnofen.android.impl.api.ApiHandler;
import galnofen.android.impl.api.ApiManager;
import galnofen.android.impl.api.ApiPayload;
import galnofen.android.impl.api.handlers.BaseApiHandler;
import galnofen.android.impl.callback.CallbackCenter;
import galnofen.android.impl.plugin.callbacks.CallbackChangeCallback;
import galnofen.android.impl.plugin.callbacks.EnvarsLifecycleCallback;
import galnofen.android.impl.util.JsonHelper;
import galnofen.android.impl.util.Logger;
import galnofen.android.impl.vars.ExtraApiHeadersModvarsProducer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Envars extends BaseApiHandler implements CallbackChangeCallback, ApiHandler {
	public static final String GALNOFEN_ENVARS_SYSTEM_NAMESPACE = "galnofen";
	public static final String GALNOFEN_ENVARS_SYSTEM_PLUGIN_NAMESPACE = "plugins";

	private static Logger log = new Logger(Envars.class);
	private String prefKey;
	/**
	 * Null until init or setEnvars runs; getEnvars substitutes an empty object for null.
	 */
	private AtomicReference<JSONObject> envars = new AtomicReference<JSONObject>();
	/**
	 * Set only when init finds non-empty envars or a server response brings a non-empty full
	 * envars object; it gates the replay of callbacks in onCallbackAdd.
	 */
	private AtomicBoolean isEnvarsLoaded = new AtomicBoolean(false);
	private Store store;
	private GalnofenContext galnofenContext;
	private ApiManager apiManager;
	private final CallbackCenter callbackCenter;
	private final ExtraApiHeadersModvarsProducer extraApiHeadersModvarsProducer;

 	/**
 	 * For example, package "pkg", version "1.2" and code 34 give "pkg-1.2-34". loadEnvars deletes
 	 * every other key, so envars stored by a previous app version are discarded.
 	 */
 	private final String envarsStoreKey;
	private final String envarsKeyForFingerprint;

	public Envars(Store store, ApiManager apiManager,GalnofenContext context, CallbackCenter callbackCenter, ExtraApiHeadersModvarsProducer extraApiHeadersModvarsProducer) {
		super();
		this.store = store;
		this.galnofenContext = context;
		this.apiManager = apiManager;
		this.callbackCenter = callbackCenter;
		this.extraApiHeadersModvarsProducer = extraApiHeadersModvarsProducer;

		
		this.envarsStoreKey = String.format("%s-%s-%d", 
				galnofenContext.getPackageName(), 
				galnofenContext.getPackageVersionName(), 
				galnofenContext.getPackageVersionCode());
		
		// Not a store key: this names the entry inside the galnofen namespace of the envars JSON
		// where the last applied fingerprint is kept.
		this.envarsKeyForFingerprint = String.format("envarsFp-%s-%s-%d",
				galnofenContext.getPackageName(),
				galnofenContext.getPackageVersionName(),
				galnofenContext.getPackageVersionCode());
	}

	/**
	 * onEnvarsLoad goes to the callback resolved for the system and default channels, and only
	 * when the loaded object has at least one key; empty envars are still logged.
	 */
	public void init() {
		try {
			loadEnvars();
			if (this.envars.get() != null) {
				if (this.envars.get().length() > 0) {
					isEnvarsLoaded.set(true);
					this.callbackCenter.getCallback(EnvarsLifecycleCallback.class, this.callbackCenter.getChannelManager().getSystemChannel(), this.callbackCenter.getChannelManager().getDefaultChannel()).onEnvarsLoad();
				}
				
				log.d("Envars started with: %s", this.envars);
			}
		} catch (GalnofenException e) {
			log.e(e);
		}
	}

	/**
	 * The ApiException is only logged, and the envars held in memory stay unchanged.
	 */
	public void updateEnvars() {
		try {
			apiManager.execute(getApiMethod(), null);
		} catch (ApiException e) {
			log.d(e);
		}
	}

	/**
	 * Removes the stale keys first, so the store only ever holds the current version's entry.
	 */
	private void loadEnvars() throws GalnofenException {		
		for (String key : store.getKeys(this)) {
			if (!key.equals(this.envarsStoreKey)) {
				store.remove(key, this);
			}
		}
		
		JSONObject envarsJson = null;
		try {
			// A missing or unparsable stored value throws here, and the broad catch moves on to
			// the bundled envars.
			envarsJson = new JSONObject(store.get(envarsStoreKey, this));
		} catch (Exception e) {
			try {
				envarsJson = migratePluginAwayFromNameSpace(new JSONObject(galnofenContext.getBundleEnvars()));
			} catch (Exception e1) {
				envarsJson = new JSONObject();
			}
		}
		// A fallback taken from the bundle or an empty object is kept in memory only; nothing is
		// written to the store here.
		setEnvars(envarsJson);
	}

	/**
	 * Set envar from the JSON formated string.
	 *
	 * @param envarsJsonsString Expecting keys-value pair like this: {"namespace-1": {<JSONObject>}, "namespace-2": {<JSONObject>}}
	 * @throws GalnofenException
	 */
	public void setEnvars(String envarsJsonsString) throws GalnofenException {
		// A parse error is rethrown as GalnofenException. Neither path sets the loaded flag or
		// notifies callbacks.
		try {
			JSONObject object = new JSONObject(envarsJsonsString);
			setEnvars(object);
		} catch (JSONException e) {
			throw ExceptionManager.newException(GalnofenException.class, e);
		}
	}
	
	/**
	 * Set envar from the JSONObject
	 * 
	 * @param envarsJsons
	 */
	public void setEnvars(JSONObject envarsJsons) {
		// Keeps the caller's object itself, so later changes to it show through to readers.
		this.envars.set(envarsJsons);
	}

	/**
	 * Get envar JSONObject.
	 * @return Return empty JSONObject if no envar set. 
	 */
	public JSONObject getEnvars() {
		// When nothing is set, a new empty object is returned each time, so writes to it are lost.
		return this.envars.get() != null ? this.envars.get() : new JSONObject();
	}
	
	/**
	 * Get envar JSONObject with set name.
	 * @param namespace 
     * @return Return the JSONObject for the namespace requested. If the namespace is not found, empty JSONObject will be returned. 
	 */
	public JSONObject getJson(String namespace) {
		// Looks at the top level first, then at galnofen.plugins.<namespace>. A value that is not
		// a JSON object counts as absent.
		JSONObject ret = this.getEnvars().optJSONObject(namespace);
		JSONObject galnofenJson;
		
		if ( ret == null ) {
			galnofenJson = this.getEnvars().optJSONObject(GALNOFEN_ENVARS_SYSTEM_NAMESPACE);
			if (galnofenJson != null) {
				JSONObject pluginsJson = galnofenJson.optJSONObject(GALNOFEN_ENVARS_SYSTEM_PLUGIN_NAMESPACE);
				if (pluginsJson != null) {
					ret = pluginsJson.optJSONObject(namespace);
				}
			}
		}
		
		if (ret == null) {
			ret = new JSONObject();
		}
		return ret;
	}
	
	/**
	 * Uses the same two-step lookup as getJson, but reports whether something was found instead of
	 * falling back to an empty object.
	 */
	public boolean hasJson(String namespace) {
		JSONObject ret = this.getEnvars().optJSONObject(namespace);
		
		if ( ret == null ) {
			JSONObject galnofenJson = this.getEnvars().optJSONObject(GALNOFEN_ENVARS_SYSTEM_NAMESPACE);
			if (galnofenJson != null) {
				JSONObject pluginsJson = galnofenJson.optJSONObject(GALNOFEN_ENVARS_SYSTEM_PLUGIN_NAMESPACE);
				if (pluginsJson != null) {
					ret = pluginsJson.optJSONObject(namespace);
				}
			}
		}
		
		return ret != null;
	}

	/**
	 * Get the namspace key.
	 * To search for the plugin / channel to merge.
	 * @param searchName is the name of the plugin / channel. To search for.
	 * @return String object of the key which is match the searchName.
	 */
	public String[] getAbstractedKeys(String searchName) {
		// Matches keys whose second colon-separated segment equals searchName. For example, the
		// key "x:analytics:1" searched with "analytics" returns ["x","analytics","1"]. Top-level
		// keys are tried before the keys under galnofen.plugins; the result is null when nothing
		// matches.
		JSONObject envars = this.getEnvars();
		Iterator<String> keys = envars.keys();

		while (keys.hasNext()) {
			String key = keys.next();
			String[] keyarr = key.split(":");
			if (keyarr.length > 1 && keyarr[1].equals(searchName)) {
				return keyarr;
			}
		}
		
		JSONObject galnofenJson = this.getEnvars().optJSONObject(GALNOFEN_ENVARS_SYSTEM_NAMESPACE);
		if (galnofenJson != null) {
			JSONObject pluginsJson = galnofenJson.optJSONObject(GALNOFEN_ENVARS_SYSTEM_PLUGIN_NAMESPACE);
			if (pluginsJson != null) {
				Iterator<String> pluginKeys = pluginsJson.keys();
				while (pluginKeys.hasNext()) {
					String key = pluginKeys.next();
					String[] keyarr = key.split(":");
					if (keyarr.length > 1 && keyarr[1].equals(searchName)) {
						return keyarr;
					}
				}
			}
		}
		
		return null;
	}

	/**
	 * True only when envars are set and have at least one key.
	 */
	private boolean hasLastGoodEnvars() {
		return this.envars.get() != null ? this.envars.get().length() > 0 : false;
	}

	public boolean isEnvarsLoaded() {
		return isEnvarsLoaded.get();
	}
	
	/**
	 * Replays the load and cargo notifications to callbacks that register after the envars were
	 * already loaded.
	 */
	@Override
	public void onCallbackAdd(Callback callback) {
		if (callback instanceof EnvarsLifecycleCallback) {
			if (this.isEnvarsLoaded()) {
				((EnvarsLifecycleCallback)callback).onEnvarsLoad();
			}
		}
		
		if (callback instanceof DetectEnvarsCargoChangeCallback) {
			if (this.isEnvarsLoaded()) {
				JSONObject cargo = this.getCargo();
				((DetectEnvarsCargoChangeCallback)callback).onDetectEnvarsCargoChange(cargo);
			}
		}
	}
	
	@Override
	public void onCallbackRemove(Callback callback) {

	}

	@Override
	public String getApiMethod() {
		return "getEnvars";
	}

	@Override
	public void handleResponse(Api api, ApiPayload apiPayload) {
		try {
			JSONObject apiFullEnvars = apiPayload.getApiParams().getParamTraverse("envars").asJSONObject();
			JSONArray updates = apiPayload.getApiParams().getParamTraverse("updates").asJSONArray(null);
			EnvarsLifecycleCallback envarsLifecycleCallback = this.callbackCenter.getCallback(EnvarsLifecycleCallback.class, this.callbackCenter.getChannelManager().getSystemChannel(), this.callbackCenter.getChannelManager().getDefaultChannel());
			DetectEnvarsCargoChangeCallback detectEnvarsCargoChangeCallback = this.callbackCenter.getCallback(DetectEnvarsCargoChangeCallback.class);
			// Captured before any change, so that it later chooses between the update notification
			// and the first-load notification.
			boolean hasLastGoodEnvarsBeforeUpdate = hasLastGoodEnvars();
			boolean shouldSaveAndCallback = false;
			
			// skip the update when the stored fingerprint does not match the server's old fingerprint
			boolean shouldUpdateEnvars = true;
			JSONObject oldFp = apiPayload.getApiParams().getParamTraverse("envarsFp", "old").asJSONObject(null);
			JSONObject newFp = apiPayload.getApiParams().getParamTraverse("envarsFp", "new").asJSONObject(null);
			// Every key in the stored fingerprint must equal the same key in the server's old
			// fingerprint. For example, stored {"a":"1"} against old {"a":"2"} skips the whole
			// update. With no stored fingerprint, or no envars yet, the update always proceeds.
			if (oldFp != null && hasLastGoodEnvars()) {
				JSONObject lastGoodEnvarsKey = JsonHelper.traverse(this.envars.get(), GALNOFEN_ENVARS_SYSTEM_NAMESPACE, this.envarsKeyForFingerprint).asJSONObject(null);
				if (lastGoodEnvarsKey != null) {
					Iterator<String> keys = lastGoodEnvarsKey.keys();
					while (keys.hasNext()) {
						String key = keys.next();
						String lastValue = lastGoodEnvarsKey.optString(key, null);
						String oldFpValue = oldFp.optString(key, null);
						if (lastValue != null && oldFpValue != null && lastValue.equals(oldFpValue)) {
							continue;
						}
						shouldUpdateEnvars = false;
					}
					
				}
			}
			
			if (shouldUpdateEnvars) {
				
				JSONObject envarsJson = null;
				
				// A non-empty full envars object replaces the base entirely and marks the envars
				// as loaded.
				if (apiFullEnvars != null && apiFullEnvars.length() > 0) {
					envarsJson = migratePluginAwayFromNameSpace(apiFullEnvars);
					isEnvarsLoaded.set(true);
					shouldSaveAndCallback = true;
				}
				
				if (envarsJson == null) {
					// Otherwise the current envars are copied through a string round trip, so the
					// edits below stay off the live object until setEnvars runs.
					envarsJson = new JSONObject(this.envars.get().toString());
				}
	
				// Any updates array, even an empty one, forces a save and a notification.
				if (updates != null) {
					shouldSaveAndCallback = true;

					for (int i = 0; i < updates.length(); i++) {
						JSONObject update = updates.getJSONObject(i);
						String ops = update.optString("ops", null);
						String path = update.optString("path", null);
						// setPlugin replaces the whole top-level value at path with the params
						// object.
						if (ops != null && path != null && ops.equals("setPlugin")) {
							JSONObject value = update.optJSONObject("params");
							if (value != null) {
								envarsJson.put(path, value);
							}
						}
						// unsetPlugin removes path only when a params object is present, and it
						// never removes the galnofen namespace.
						if (ops != null && path != null && ops.equals("unsetPlugin") && !path.equals(Envars.GALNOFEN_ENVARS_SYSTEM_NAMESPACE)) {
							JSONObject value = update.optJSONObject("params");
							if (value != null) {
								envarsJson.remove(path);
							}
						}
					}
				}
	
				// When neither a full object nor updates arrived, nothing is saved and no callback
				// fires.
				if (shouldSaveAndCallback) {
					// advance the fingerprint
					if (newFp != null) {
						this.extraApiHeadersModvarsProducer.setEnvarsFp(newFp);
						JSONObject galnofenJson = envarsJson.optJSONObject(GALNOFEN_ENVARS_SYSTEM_NAMESPACE);
						if (galnofenJson != null) {
							galnofenJson.put(this.envarsKeyForFingerprint, newFp);
							envarsJson.put(GALNOFEN_ENVARS_SYSTEM_NAMESPACE, galnofenJson);
						}
					}
					
					// save envars
					setEnvars(envarsJson);
						
					store.save(envarsStoreKey, envarsJson.toString(), this);
					
					// If envars existed before this response, onEnvarsUpdate and the cargo change
					// callback fire; otherwise only onEnvarsLoad fires.
					if (hasLastGoodEnvarsBeforeUpdate) {
						log.d("Envars Update.");
						envarsLifecycleCallback.onEnvarsUpdate();
						detectEnvarsCargoChangeCallback.onDetectEnvarsCargoChange(this.getCargo());
					} else {
						log.d("Envars Loaded.");
						envarsLifecycleCallback.onEnvarsLoad();
					}
				}
			}
		} catch (Exception e) {
			// Any failure, including JSON errors, is only logged.
			log.e(e);
		}
	}
	
	/**
	 * Backward compatible for old plugins with namespace plugins in envars
	 * @param envarJson
	 * @return
	 */
	private JSONObject migratePluginAwayFromNameSpace(JSONObject envarJson) {
		// Works on a deep copy made through toString. It removes galnofen.plugins and copies each
		// object-valued entry to the top level, overwriting any top-level key with the same name.
		// For example, {"galnofen":{"plugins":{"p":{}}}} becomes {"galnofen":{},"p":{}}. Entries
		// that are not objects are dropped, and a JSON error yields an empty object.
		JSONObject object = null;
		try {
			
			object = new JSONObject(envarJson.toString());
		
			JSONObject galnofenJson = object.optJSONObject(Envars.GALNOFEN_ENVARS_SYSTEM_NAMESPACE);
			if (galnofenJson != null) {
				JSONObject plugins = galnofenJson.optJSONObject(Envars.GALNOFEN_ENVARS_SYSTEM_PLUGIN_NAMESPACE);
				if (plugins != null) {
					galnofenJson.remove(Envars.GALNOFEN_ENVARS_SYSTEM_PLUGIN_NAMESPACE);
					Iterator<String> keys = plugins.keys();
					while (keys.hasNext()) {
						String key = keys.next();
						JSONObject value = plugins.optJSONObject(key);
						if (value != null) {
							object.put(key, value);
						}
					}
				}
			}
		} catch (JSONException e) {
			log.d(e);
			object = new JSONObject();
		}
		return object;
	}

	public JSONObject getCargo() {
		// Returns galnofen.cargo merged into a new object, or an empty object when it is absent or
		// is not an object.
		JSONObject mJson = this.getEnvars().optJSONObject(Envars.GALNOFEN_ENVARS_SYSTEM_NAMESPACE);
		JSONObject cargo = null;
		if (mJson != null) {
			cargo = mJson.optJSONObject("cargo");
		}
		
		if (cargo != null) {
			cargo = JsonHelper.mergeJSONObject(new JSONObject(), cargo);
		} else {
			cargo = new JSONObject();
		}
		return cargo;
	}
	
	@Override
	public void handleFailure(Api api, ApiPayload apiPayload) {
		// Only logs; the current envars stay as they are.
		log.w("failed to update envars.");
	}

	/**
	 * Unlike hasJson, any value type at the top level counts. When galnofen or its plugins object
	 * is missing, the chained call fails and the caught exception leaves the result false.
	 */
	public boolean hasEnvarsWithName(String name) {
		
		JSONObject envars = this.getEnvars();
		boolean result = false;
		if (envars.has(name)) {
			result = true;
		} else {
			try {
				result = envars.optJSONObject(Envars.GALNOFEN_ENVARS_SYSTEM_NAMESPACE).optJSONObject(Envars.GALNOFEN_ENVARS_SYSTEM_PLUGIN_NAMESPACE).has(name);
			} catch (Exception e) {
			}
		}
		return result;
	}
}
