/*
 * Writes and reads the fields shared by every BaseAddress: type name, install id and app. It hands
 * the rest of the address to the subclass hooks serializeAddress and deserializeAddress.
 */
package galnofen.android.messaging.impl;

import galnofen.android.App;
import galnofen.android.impl.serializer.Serializer;
import galnofen.android.impl.serializer.SerializerManager;

import org.json.JSONObject;

public abstract class BaseAddressSerializer<T extends BaseAddress> implements Serializer<T> {

	public JSONObject serialize(T t, SerializerManager serializerManager) throws Exception {
		JSONObject json= new JSONObject();
		// Stores the short wire name, such as "m" for Member, rather than the enum name.
		json.put("ty", AddressTypeUtil.type2Name(t.getType()));
		// With org.json, putting a null value removes the key. The optString(..., null) on read
		// then brings the null back.
		json.put("installId", t.getInstallId());

		App app = t.getApp();
		if (app!=null){
			// The app is nested as its own JSON object, produced by the serializer manager.
			json.put("app", serializerManager.serialize(App.class, app));
		}
		return serializeAddress(json, t, serializerManager);
	}

	public abstract JSONObject serializeAddress(JSONObject json, T t, SerializerManager serializerManager) throws Exception;
	
	public T deserialize(JSONObject json, SerializerManager serializerManager) throws Exception {
		App app=null;
		if(json.has("app")){
			app=serializerManager.deserialize(App.class, json.getJSONObject("app"));
		}
		
		String installId=json.optString("installId", null);
		T t=deserializeAddress(json, app, installId, serializerManager);
		// The app and install id are set again after the subclass builds the address. They end up
		// holding the stored values whatever the subclass did with them.
		t.setApp(app);
		t.setInstallId(installId);
		return t;
	}

	public abstract T deserializeAddress(JSONObject json, App app, String installId, SerializerManager serializerManager) throws Exception;

}
