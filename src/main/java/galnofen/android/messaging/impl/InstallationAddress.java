/*
 * Base for install-instance addresses: it passes the install id and app to BaseAddress and reports
 * AddressType.InstallInstance unless a subclass overrides getType.
 */
package galnofen.android.messaging.impl;

import galnofen.android.App;
import galnofen.android.messaging.AddressType;

public abstract class InstallationAddress<T extends InstallationAddress> extends BaseAddress<T> {

    protected InstallationAddress(String installId, App app) {
        super(installId, app);
    }

    @Override
    public AddressType getType() {
        return AddressType.InstallInstance;
    }

}
