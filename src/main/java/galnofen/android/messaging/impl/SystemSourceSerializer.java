/*
 * Serializes a SystemSource by writing its system id under "systemId", and rebuilds one from that
 * field as the factory's nested SystemSourceImpl.
 */
package galnofen.android.messaging.impl;

import galnofen.android.App;
import galnofen.android.impl.serializer.Serializer;
import galnofen.android.impl.serializer.SerializerManager;
import galnofen.android.messaging.SystemSource;

import org.json.JSONObject;

public class SystemSourceSerializer extends BaseAddressSerializer<SystemSource> implements Serializer<SystemSource>{

	@Override
	public Class<SystemSource> getHandlingClass() {
		return SystemSource.class;
	}
	
	@Override
	public JSONObject serializeAddress(JSONObject json, SystemSource address, SerializerManager serializerManager) throws Exception {
		// Mutates the JSON object passed in and returns that same instance, so the caller's object
		// ends up holding "systemId" alongside whatever it already had.
		json.put("systemId", address.getSystemId());
		return json;
	}

	@Override
	public SystemSource deserializeAddress(JSONObject jsonObject, App app, String installId, SerializerManager serializerManager) throws Exception{
		// JSONObject.getString throws JSONException when "systemId" is absent, so a record without
		// it fails here instead of producing an address with a null id.
		return new SystemAddressFactory.SystemSourceImpl(jsonObject.getString("systemId"));
	}

}
