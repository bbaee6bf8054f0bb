/*
 * Serializer for InstallationTarget addresses, on top of BaseAddressSerializer. Serializing leaves
 * the passed JSON as it is. Deserializing returns a new InstallationTarget made only from the
 * install id argument; the JSON, the app and the serializer manager are not read.
 */
package galnofen.android.messaging.impl;

import galnofen.android.App;
import galnofen.android.impl.serializer.Serializer;
import galnofen.android.impl.serializer.SerializerManager;
import galnofen.android.messaging.InstallationTarget;

import org.json.JSONObject;

public class InstallInstanceTargetSerializer extends BaseAddressSerializer<InstallationTarget> implements Serializer<InstallationTarget> {

    @Override
    public Class<InstallationTarget> getHandlingClass() {
        return InstallationTarget.class;
    }

    @Override
    public JSONObject serializeAddress(JSONObject json, InstallationTarget address, SerializerManager serializerManager) throws Exception {
        return json;
    }

    @Override
    public InstallationTarget deserializeAddress(JSONObject json, App app, String installId, SerializerManager serializerManager) throws Exception {
        return new InstallationTarget(installId);
    }

}
