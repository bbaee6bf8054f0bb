/*
 * Serializer for InstallationSource addresses, built on BaseAddressSerializer. serializeAddress
 * returns the given JSON unchanged and adds nothing for this address. deserializeAddress builds an
 * InstallationSourceImpl from the install id it receives alone, without reading the JSON, the app
 * or the serializer manager.
 */
package galnofen.android.messaging.impl;

import galnofen.android.App;
import galnofen.android.impl.serializer.Serializer;
import galnofen.android.impl.serializer.SerializerManager;
import galnofen.android.messaging.InstallationSource;

import org.json.JSONObject;

public class InstallInstanceSourceSerializer extends BaseAddressSerializer<InstallationSource> implements Serializer<InstallationSource> {

    @Override
    public Class<InstallationSource> getHandlingClass() {
        return InstallationSource.class;
    }

    @Override
    public JSONObject serializeAddress(JSONObject json, InstallationSource address, SerializerManager serializerManager) throws Exception {
        return json;
    }

    @Override
    public InstallationSource deserializeAddress(JSONObject json, App app, String installId, SerializerManager serializerManager) throws Exception {
        return new InstallInstanceAddressFactory.InstallationSourceImpl(installId);
    }

}
