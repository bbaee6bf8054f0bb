package galnofen.android.impl;

import java.util.UUID;

import galnofen.android.impl.services.Store;

/**
 * The identifiers of this installation; the install id is made once and kept in the store.
 */
public class DeviceIdentifiers {

    private static final String KEY_INSTALL_ID = "installId";

    private final DeviceIdentifier installId;

    public DeviceIdentifiers(Store store) {
        String id = store.get(KEY_INSTALL_ID, this);
        if (id == null) {
            id = UUID.randomUUID().toString();
            store.save(KEY_INSTALL_ID, id, this);
        }
        this.installId = new DeviceIdentifier(id);
    }

    public DeviceIdentifier getInstallId() {
        return installId;
    }

    /**
     * One identifier of the device.
     */
    public static class DeviceIdentifier {

        private final String id;

        DeviceIdentifier(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }
}
