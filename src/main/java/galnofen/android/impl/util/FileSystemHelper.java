package galnofen.android.impl.util;

import android.content.Context;
import android.os.Environment;

public final class FileSystemHelper {

    private FileSystemHelper() {
    }

    /**
     * @return true if external storage is mounted writable and the app has its folder there
     */
    public static boolean isExternalStorageAvailable(Context context) {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                && context.getExternalFilesDir(null) != null;
    }
}
