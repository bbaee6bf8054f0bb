/*
 * Serializes a SystemTarget by writing its system id under "systemId", and rebuilds one from that
 * single field.
 */
package galnofen.android.messaging.impl;

import galnofen.android.App;
import galnofen.android.impl.serializer.Serializer;
import galnofen.android.impl.serializer.SerializerManager;
import galnofen.android.messaging.SystemTarget;

import org.json.JSONObject;

public class SystemTargetSerializer extends BaseAddressSerializer<SystemTarget> implements Serializer<SystemTarget>{

	@Override
	public Class<SystemTarget> getHandlingClass() {
		return SystemTarget.class;
	}
	
	@Override
	public JSONObject serializeAddress(JSONObject json, SystemTarget address, SerializerManager serializerManager) throws Exception {
		// Adds the key to the caller's JSON object and returns that same instance rather than a
		// copy.
		json.put("systemId", address.getSystemId());
		return json;
	}

	@Override
	public SystemTarget deserializeAddress(JSONObject jsonObject, App app, String installId, SerializerManager serializerManager) throws Exception{
		// getString throws JSONException if "systemId" is missing; the result is built with the
		// one-argument SystemTarget constructor.
		return new SystemTarget(jsonObject.getString("systemId"));
	}

}
