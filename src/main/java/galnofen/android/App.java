package galnofen.android;

import android.content.Context;
import android.net.Uri;

/**
 * An application known to the Galnofen server, launchable in its app store.
 */
public interface App {

    String getAppId();

    String getName();

    String getPackageName();

    Uri getAppUrl();

    Uri getImageUrl();

    String getAppStoreId();

    void launch(Context ctx);
}
