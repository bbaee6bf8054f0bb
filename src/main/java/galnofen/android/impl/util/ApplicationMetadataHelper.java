/*
 * Reads the meta-data bundle declared for this application in its manifest through the package
 * manager, and always returns a non-null Bundle so callers can look up keys without null checks.
 */
package galnofen.android.impl.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

public final class ApplicationMetadataHelper {

    private static final Logger LOGGER = new Logger(ApplicationMetadataHelper.class);

    private ApplicationMetadataHelper() {
    }

    /**
     * @return the meta-data of the application's manifest; empty when it has none
     */
    public static Bundle getMetadata(Context context) {
        Bundle metadata = null;
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            metadata = info.metaData;
        } catch (PackageManager.NameNotFoundException e) {
            LOGGER.w(e);
        }
        return (metadata != null) ? metadata : new Bundle();
    }
}
