/*
 * Lists the code paths of the app, with the APK's sourceDir first. Then come the .zip files in
 * code_cache/secondary-dexes under the app's data directory. When that folder is missing, only the
 * APK path is returned. Other files in the folder are skipped, and the order of the .zip entries
 * is whatever listFiles gives.
 */
package galnofen.android.impl.dx;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The dex files of the application: its APK and the secondary dex files MultiDex extracted.
 */
public final class MultiDexUtils {

    private static final String SECONDARY_DEX_FOLDER = "code_cache/secondary-dexes";

    private MultiDexUtils() {
    }

    public static List<String> getSourcePaths(Context context) {
        List<String> sourcePaths = new ArrayList<String>();
        sourcePaths.add(context.getApplicationInfo().sourceDir);
        File[] secondaryDexes = new File(context.getApplicationInfo().dataDir, SECONDARY_DEX_FOLDER).listFiles();
        if (secondaryDexes != null) {
            for (File dex : secondaryDexes) {
                if (dex.getName().endsWith(".zip")) {
                    sourcePaths.add(dex.getAbsolutePath());
                }
            }
        }
        return sourcePaths;
    }
}
